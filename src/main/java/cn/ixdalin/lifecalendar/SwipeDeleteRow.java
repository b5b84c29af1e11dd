/*
 * Wraps a content view in a row that can be swiped left to reveal a delete button behind it.
 * onInterceptTouchEvent classifies a gesture as vertical scrolling, a horizontal drag, or a tap
 * that closes an open row. onTouchEvent follows the finger and then settles the row open or
 * closed. A static weak reference tracks the single open row, so opening another row closes it.
 * Accessibility users get the same delete as a dismiss action.
 */
package cn.ixdalin.lifecalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

final class SwipeDeleteRow extends FrameLayout {
	/**
	 * Weak, so a row removed from the screen is not kept alive by this reference.
	 */
	private static WeakReference<SwipeDeleteRow> opened = new WeakReference<>(null);
	private final int width, slop;
	private final View front;
	private final Button delete;
	private final GradientDrawable revealBackground = new GradientDrawable();
	private final Runnable onDelete;
	private float startX, startY, startOffset;
	private boolean dragging, vertical;
	SwipeDeleteRow(Context context, View content, String label, Runnable action) {
		super(context);
		front = content;
		onDelete = action;
		width = Math.round(80 * context.getResources().getDisplayMetrics().density);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		revealBackground.setColor(Color.WHITE);
		revealBackground.setCornerRadius(18 * context.getResources().getDisplayMetrics().density);
		setBackground(revealBackground);
		// Clips the sliding content and coloured background to the rounded outline.
		setClipToOutline(true);
		delete = new Button(context);
		delete.setText(label);
		delete.setTextSize(14);
		delete.setAllCaps(false);
		delete.setTextColor(Color.WHITE);
		delete.setBackgroundColor(Color.TRANSPARENT);
		delete.setOnClickListener(v -> action.run());
		// Hidden until revealed so the covered button cannot be tapped; settle also toggles it
		// enabled.
		delete.setVisibility(INVISIBLE);
		addView(delete, new LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.RIGHT));
		// Added after the button so it draws on top and covers it.
		addView(front, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setAccessibilityDelegate(new AccessibilityDelegate() {
			@Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_DISMISS, label));
			}
			@Override public boolean performAccessibilityAction(View host, int id, Bundle args) {
				if (id == AccessibilityNodeInfo.ACTION_DISMISS) { onDelete.run(); return true; }
				return super.performAccessibilityAction(host, id, args);
			}
		});
	}
	private void settle(boolean reveal) {
		SwipeDeleteRow other = opened.get();
		if (reveal && other != null && other != this) other.settle(false);
		if (reveal) opened = new WeakReference<>(this);
		else if (other == this) opened.clear();
		revealBackground.setColor(reveal ? 0xFFA35F60 : Color.WHITE);
		delete.setVisibility(reveal ? VISIBLE : INVISIBLE);
		delete.setEnabled(reveal);
		// Animates for 140 ms to -width when opening or to 0 when closing.
		front.animate().translationX(reveal ? -width : 0).setDuration(140).start();
	}
	@Override public boolean onInterceptTouchEvent(MotionEvent event) {
		// A negative startOffset means the row was already open when the touch began; cancelling
		// the animation lets the drag start from the current position.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { startX = event.getX(); startY = event.getY(); startOffset = front.getTranslationX(); dragging = false; vertical = false; front.animate().cancel(); }
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !vertical) {
			float dx = event.getX() - startX, dy = event.getY() - startY;
			// Once the gesture is judged vertical, further moves are ignored so the parent can
			// scroll.
			if (Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx)) { vertical = true; return false; }
			// Needs dx beyond slop and more than 1.3 times dy. With slop 8, dx -20 and dy 10
			// starts a drag, but dy 16 does not, since 20 < 20.8. Rightward drags count only on an
			// open row.
			if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.3f && (dx < 0 || startOffset < 0)) { dragging = true; getParent().requestDisallowInterceptTouchEvent(true); return true; }
		}
		// Lifting a touch on an open row left of the button closes it and consumes the event, so
		// the content gets no click.
		if (event.getActionMasked() == MotionEvent.ACTION_UP && startOffset < 0 && event.getX() < getWidth() - width && !vertical) { settle(false); return true; }
		return false;
	}
	@Override public boolean onTouchEvent(MotionEvent event) {
		// When no child took the touch, moves arrive here directly, so the intercept test is rerun
		// to detect a drag.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) onInterceptTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragging) {
			revealBackground.setColor(0xFFA35F60); delete.setVisibility(VISIBLE);
			// Clamped to -width..0. With width 160 px, an open row dragged 50 px right sits at
			// -110.
			front.setTranslationX(Math.max(-width, Math.min(0, startOffset + event.getX() - startX)));
			return true;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			// Opens only if released past 40% of width (-64 px for 160); a cancel always closes.
			settle(event.getActionMasked() != MotionEvent.ACTION_CANCEL && front.getTranslationX() < -width * .4f);
			dragging = false; getParent().requestDisallowInterceptTouchEvent(false); return true;
		}
		return true;
	}
}
