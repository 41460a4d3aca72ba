/*
 * Turns each fling into a centring snap: a positive horizontal velocity brings the last visible
 * item to the middle of a band setWidth wide, and any other velocity brings the first visible item
 * there.
 */
package si.alteto.kobein.Interfaces;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CustomRecyclerView extends RecyclerView {
	public CustomRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Stays 0 until setWidth is called.
	 */
	private int screenWidth = 0;
	
	public void setWidth(int width) {
		screenWidth = width;
	}

	@Override
	public boolean fling(int velocityX, int velocityY) {

		LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();

		// First & last position (1st and last visible positions)
		int lastItem = lm.findLastVisibleItemPosition();
		View firstView = lm.findViewByPosition(lm.findFirstVisibleItemPosition());
		View lastView = lm.findViewByPosition(lastItem);

		if(lastView == null) {
			return super.fling(velocityX, velocityY);
		}

		// For example, with screenWidth 1080 and items 600 wide, the last item's left edge snaps
		// to 240 and the first item's right edge to 840.
		int lastLeftSnap = (screenWidth - lastView.getWidth()) / 2;
		int firstRightSnap = (screenWidth - firstView.getWidth()) / 2 + firstView.getWidth();

		int lastLeft = lastView.getLeft();
		int firstRight = firstView.getRight();

		int toMoveLeft = lastLeft - lastLeftSnap;
		int toMoveRight = firstRightSnap - firstRight;

		// When moving to right
		if (velocityX > 0) {

			if(lastLeft == 0 && toMoveLeft == 0 && toMoveRight == 0) { // Is last item
				return super.fling(velocityX, velocityY);
			}

			// Scroll to left
			this.smoothScrollBy(toMoveLeft, 0);
		}
		else {

			if(lastLeft == 0 && toMoveLeft == 0 && toMoveRight == 0) { // Is last item
				return super.fling(velocityX, velocityY);
			}

			// Scroll to right
			this.smoothScrollBy(-toMoveRight, 0);
		}

		// Returning true consumes the fling, so only the snap scroll moves the list.
		return true;
	}
}
