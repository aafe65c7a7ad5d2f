package app.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore when the first visible position comes within visibleThreshold items of the end.
 * loading blocks repeat calls until the item total grows.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private int visibleThreshold = 5;
    int firstVisibleItem;
    int visibleItemCount;
    int totalItemCount;

    private int currentPage = 1;
    private GridLayoutManager layoutManager;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        visibleItemCount = view.getChildCount();

        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        if (loading) {
            // Starting with loading true, the first scroll only records the initial total. A load
            // that adds no items leaves loading set.
            if (totalItemCount > previousTotalItemCount) {
                loading = false;
                previousTotalItemCount = totalItemCount;
            }
        }
        // Detect last position
        if (!loading && (totalItemCount - visibleItemCount)
                <= (firstVisibleItem + visibleThreshold)) {
        	
            // Example: total 40, 10 visible, first visible 25 gives 30 <= 30 and requests page 2.
            currentPage++;
            onLoadMore(currentPage);
            loading = true;
        }
    }

    /**
     * Triggered when only certain number of records have to loaded
     * this means not entire dataset is loaded
     * @param page
     */
    public abstract void onLoadMore(int page);

    /**
     * After reset the next onLoadMore receives page 2, as after the start.
     */
    public void reset(){
        previousTotalItemCount = 0;
        loading = true;
        visibleThreshold = 5;
        currentPage = 1;
    }
}
