package app.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text until it fits the view's width and height (less padding) within
 * the maximum number of lines. setTextSize gives the largest size in pixels; a binary search
 * between MIN_TEXT_SIZE_SP and that size picks the largest size whose StaticLayout fits.
 */
public class CaptionTextView extends TextView {
	private static final float MIN_TEXT_SIZE_SP = 12;

	private float maxTextSize;
	private float minTextSize;
	private boolean enableSizeCache = true;
	/**
	 * Fitted size per text length; valid as long as the view keeps its size.
	 */
	private SparseIntArray sizeCache;
	/**
	 * False while the TextView constructor runs, which already calls the overridden setters.
	 */
	private boolean initialized;

	public CaptionTextView(Context context) {
		super(context);
		sizeCache = new SparseIntArray();
		maxTextSize = getTextSize();
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
		initialized = true;
	}

	/**
	 * Sets the largest text size in pixels that the fitting may use.
	 */
	@Override
	public void setTextSize(float size) {
		maxTextSize = size;
		if (initialized) {
			sizeCache.clear();
			adjustTextSize();
		}
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		if (initialized) {
			sizeCache.clear();
			adjustTextSize();
		}
	}

	public void setEnableSizeCache(boolean enable) {
		enableSizeCache = enable;
		sizeCache.clear();
		adjustTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (initialized) {
			adjustTextSize();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (initialized && (w != oldw || h != oldh)) {
			sizeCache.clear();
			adjustTextSize();
		}
	}

	private void adjustTextSize() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		// Not laid out yet: onSizeChanged fits the text once the size is known.
		if (width <= 0 || height <= 0) {
			return;
		}
		CharSequence text = getText();
		int key = text.length();
		int size;
		if (enableSizeCache && sizeCache.indexOfKey(key) >= 0) {
			size = sizeCache.get(key);
		} else {
			size = findFittingSize(text, width, height);
			if (enableSizeCache) {
				sizeCache.put(key, size);
			}
		}
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	private int findFittingSize(CharSequence text, int width, int height) {
		int low = (int) minTextSize;
		int high = (int) maxTextSize;
		int best = Math.min(low, high);
		while (low <= high) {
			int mid = (low + high) >>> 1;
			if (fits(text, mid, width, height)) {
				best = mid;
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		return best;
	}

	private boolean fits(CharSequence text, int size, int width, int height) {
		TextPaint paint = new TextPaint(getPaint());
		paint.setTextSize(size);
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		int maxLines = getMaxLines();
		if (maxLines >= 0 && layout.getLineCount() > maxLines) {
			return false;
		}
		return layout.getHeight() <= height;
	}
}
