package com.lorrazo.common.image.viewpager;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Facilitates gesture detection. Various implementations provide the ability to
 * detect different types of gestures.
 */
public abstract class TouchHandler {

    /**
     * Listens for gestures.
     */
    public interface GestureListener {
        /**
         * Called on the finger up event if the finger was moving.
         *
         * @param x X position.
         * @param y Y position.
         * @param vX X velocity.
         * @param vY Y velocity.
         */
        public void onFling(float x, float y, float vX, float vY);

        /**
         * Called when the finger is moved with it touching the screen.
         *
         * @param dX Change in X since the last call.
         * @param dY Change in Y since the last call.
         */
        public void onDrag(float dX, float dY);

        /**
         * Called when a scale gesture occurs (zoom).
         *
         * @param scale Delta scale factor.
         * @param focusX X position of scale focus point.
         * @param focusY Y position of scale focus point.
         */
        public void onScale(float scale, float focusX, float focusY);
    }

    /**
     * Set by create() after the constructor returns, so the handlers below must not use it during
     * construction; it is used without a null check.
     */
    GestureListener listener;

    /**
     * Determines if a scale gesture is in progress.
     *
     * @return True if scale gesture is in progress; false otherwise.
     */
    public abstract boolean isScaleInProgress();

    /**
     * Updates with the current touch event.
     * <p>
     * You must call this method for each touch event.
     * </p>
     *
     * @param event The event to process.
     * @return True if the event was handled; false otherwise.
     */
    public abstract boolean onTouchEvent(MotionEvent event);

    /**
     * Create an instance appropriate for the current API version.
     * <p>
     * For Android below 2.0, creates {@link SingleTouchHandler}.
     * </p>
     * <p>
     * For Android 2.0+ (below API 8), creates {@link MultiTouchHandler}.
     * </p>
     * <p>
     * For Android 2.2+ (API 8+), creates {@link ScaleTouchHandler}.
     * </p>
     *
     * @param context Context for getting device configuration.
     * @param listener Receives gesture updates.
     * @return Handler instance suitable for current API version.
     */
    public static TouchHandler create(Context context, GestureListener listener) {
        final int apiVersion = Build.VERSION.SDK_INT;
        TouchHandler handler;
        if (apiVersion < Build.VERSION_CODES.ECLAIR) {
            handler = new SingleTouchHandler(context);
        } else if (apiVersion < Build.VERSION_CODES.FROYO) {
            handler = new MultiTouchHandler(context);
        } else {
            handler = new ScaleTouchHandler(context);
        }
        // The listener is assigned here rather than passed to the constructors, so every handler
        // must be obtained through create().
        handler.listener = listener;
        return handler;
    }

    /**
     * Handles single touch events,
     */
    private static class SingleTouchHandler extends TouchHandler {
        /**
         * Touch slop in pixels, scaled for screen density. The finger must move this far from the
         * down point before any drag is reported.
         */
        private float touchSlop;
        private float minFlingVelocity;

        /**
         * Obtained on ACTION_DOWN and recycled and nulled on up or cancel. The null checks cover
         * move or up events that arrive without a preceding down.
         */
        private VelocityTracker velocityTracker;
        private boolean isDragging;

        /**
         * Position of the last reported drag. Until dragging starts it stays at the down point, so
         * the slop is measured from where the finger landed.
         */
        float lastX;
        float lastY;

        public SingleTouchHandler(Context context) {
            ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
            minFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
            touchSlop = viewConfiguration.getScaledTouchSlop();
        }

        /**
         * Overridden by the multi-touch handler to read the active pointer instead of the first
         * one.
         */
        float getEventX(MotionEvent event) {
            return event.getX();
        }

        float getEventY(MotionEvent event) {
            return event.getY();
        }

        @Override
        public boolean isScaleInProgress() {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);

                    lastX = getEventX(event);
                    lastY = getEventY(event);

                    isDragging = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    final float x = getEventX(event);
                    final float y = getEventY(event);

                    float dX = x - lastX;
                    float dY = y - lastY;

                    // Once the slop is crossed, dragging stays on until the next down. The first
                    // onDrag carries the whole distance: with an 8 px slop and a 10 px move, it
                    // reports 10 px.
                    if (isDragging == false) {
                        isDragging = FloatMath.sqrt(dX*dX + dY*dY) >= touchSlop;
                    }

                    if (isDragging) {
                        listener.onDrag(dX, dY);

                        lastX = x;
                        lastY = y;

                        // Only drag moves are fed to the tracker, so small movements inside the
                        // slop do not affect the fling velocity.
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(event);
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (isDragging && velocityTracker != null) {
                        lastX = getEventX(event);
                        lastY = getEventY(event);

                        velocityTracker.addMovement(event);
                        // 1000 gives pixels per second, the same unit as minFlingVelocity.
                        velocityTracker.computeCurrentVelocity(1000);
                        float xVel = velocityTracker.getXVelocity();
                        float yVel = velocityTracker.getYVelocity();
                        // A fling needs either axis at or above the minimum. The velocities are
                        // negated before reaching the listener, so their sign is opposite to the
                        // finger's motion.
                        if (Math.max(Math.abs(xVel), Math.abs(yVel)) >= minFlingVelocity) {
                            listener.onFling(lastX, lastY, -xVel, -yVel);
                        }
                    }
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
            }

            // Always consumed, so the view keeps receiving the rest of the gesture.
            return true;
        }
    }

    /**
     * Wraps {@link SingleTouchHandler} and provides some shared functionality
     * for multi touch.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static class MultiTouchHandler extends SingleTouchHandler {
        /**
         * The finger that drives drags. It is INVALID_POINTER_ID between gestures.
         */
        private int activePointerId = MotionEvent.INVALID_POINTER_ID;
        private int activePointerIndex = 0;

        public MultiTouchHandler(Context context) {
            super(context);
        }

        /**
         * findPointerIndex returns -1 when the id is not in the event; if getX(index) throws, this
         * falls back to the first pointer.
         */
        @Override
        final float getEventX(MotionEvent event) {
            try {
                return event.getX(activePointerIndex);
            } catch (Exception e) {
                return event.getX();
            }
        }

        @Override
        final float getEventY(MotionEvent event) {
            try {
                return event.getY(activePointerIndex);
            } catch (Exception e) {
                return event.getY();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Masking removes the pointer-index bits, so ACTION_POINTER_UP matches whichever
            // finger lifted.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = event.getPointerId(0);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // The lifting finger's index sits in the upper bits of the action value.
                    int pointerIndex = (event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT) &
                            0xff;
                    int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        // When the active finger lifts, control passes to index 0, or to index 1
                        // if 0 is the one lifting. Resetting lastX/lastY stops the next drag from
                        // jumping by the distance between the fingers.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        activePointerId = event.getPointerId(newPointerIndex);
                        lastX = event.getX(newPointerIndex);
                        lastY = event.getY(newPointerIndex);
                    }
                    break;
            }

            // Keep ID 0 in control
            activePointerIndex = event.findPointerIndex(
                    activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId : 0);

            // Pointer bookkeeping must finish before the base class runs, because it reads
            // coordinates through activePointerIndex.
            return super.onTouchEvent(event);
        }
    }

    /**
     * Wraps {@link MultiTouchHandler} and provides pinch detection.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private static class ScaleTouchHandler extends MultiTouchHandler {
        private final ScaleGestureDetector scaleDetector;

        private final ScaleGestureDetector.OnScaleGestureListener scaleListener =
            new ScaleGestureDetector.OnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    listener.onScale(detector.getScaleFactor(),
                            detector.getFocusX(), detector.getFocusY());
                    // Returning true makes the next getScaleFactor relative to this call, so the
                    // listener receives a delta, not a total since the pinch began.
                    return true;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    // Returning true lets the detector go on to report onScale for this gesture.
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                }
            };

        public ScaleTouchHandler(Context context) {
            super(context);

            scaleDetector = new ScaleGestureDetector(context, scaleListener);
        }

        @Override
        public boolean isScaleInProgress() {
            return scaleDetector.isInProgress();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The detector sees every event as well as the drag logic, so drags are still reported
            // during a pinch; isScaleInProgress lets callers tell the two apart.
            scaleDetector.onTouchEvent(event);

            return super.onTouchEvent(event);
        }
    }
}
