package com.caltalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltalor.SpinnerApp.R;

/**
 * A zoom button that moves a target view into a dialog at double size, then puts it back at its
 * old index when the dialog closes.
 */
public class ZoomImpl extends LinearLayout {


    /** Used for storing the view that has to be zoomed **/
    private View mView = null;

    /** For storing a reference to the original parent layout of the view, sothe view
     * can be moved into the popup window while preserving its properties
     * and then move it  back to the
     * original parent layout after closing the popup window**/
    private ViewGroup mRoot = null;

    /** For storing the ViewID of the View to be zoomed **/
    private int mViewRef = -1;

    /** For storing the index value of the view inside the parent layout**/
    private int mViewIndex = -1;



    public ZoomImpl(Context context) {
        super(context);
        init(context, null);

    }

    public ZoomImpl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);


    }

    public ZoomImpl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);

    }


    /**
     * Standard initialisations
     * @param context The context
     * @param attrs The attributes, to get the view references
     */
    private void init(final Context context, AttributeSet attrs){

        //styleables come from the XML attribute
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ZoomImpl, 0,
                0);


        //theVIew ID is stored for later access to the view
        try {
            // Index 0 is the first attribute of R.styleable.ZoomImpl. It is -1 when the attribute
            // is absent, so no view is found later.
            mViewRef = a.getResourceId(0, -1);


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            a.recycle();
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.zoom,this);
        ImageView button = (ImageView) findViewById(R.id.bt_zoom);

        //onClick function of the Zoom button is deffined
        button.setOnClickListener(bt ->{

            //if a view is attached
            if(mView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                // The view must leave its parent before showPopup adds it to the dialog layout,
                // because a view can have only one parent.
                changeParentView(true);
                showPopup(context);
            }

        });

    }

    /**
     * Return the activity of the view
     */
    public Activity getActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity is found, and returns null if there is
        // none.
        if (context == null) {
            return null;
        } else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }

        return null;
    }



    /**
     * Scales the View v
     * @param v The view which has to be scaled (zoomed)
     * @param startHeight the height of the view before zoom
     * @param startWidth the width of the view before zoom
     */
    public static void expand(final View v,int startHeight, int startWidth) {

        // Pivot at the top-left, so the view grows right and down.
        v.setPivotX(0);
        v.setPivotY(0);
        v.setVisibility(View.VISIBLE);

        // Adds 1 to the scale: 1.0 becomes 2.0, and a 300x200 view gets 600x400 layout params.
        // expand and collapse must be paired.
        v.setScaleX(1.0f +v.getScaleX() );
        v.setScaleY(1.0f +v.getScaleY() );
        v.getLayoutParams().height = (int) (startHeight * v.getScaleX());
        v.getLayoutParams().width = (int) (startWidth * v.getScaleX());



    }

    /** scales down (zooms out) the view to its original size
     *
     * @param v The view that has to be zoomed
     * @param height the new pixel height of the View after zoom
     * @param width the new width of the View after zoom
     */
    public static void collapse(final View v, int height, int width) {
        v.getLayoutParams().height = height;
        v.getLayoutParams().width = width;

        // Undoes expand's +1 scale and clears any translation.
        v.setScaleX( v.getScaleX() - 1.0f );
        v.setScaleY( v.getScaleY() - 1.0f );
        v.setTranslationX(0.0f);
        v.setTranslationY(0.0f);


    }

    /**
     * Shows the Popup
     * @param context the context
     */
    private void showPopup(Context context){
        // Below API 17 no popup is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            //Popup window

            final LinearLayout popupLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.zoom_popup, null, false);
            //Get current view properties
             int startHeight = mView.getHeight();
             int startWidth = mView.getWidth();

             //insert View into the Popup
             popupLayout.addView(mView);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                    .setView(popupLayout)
                    .setOnDismissListener(dialog ->{
                        // The view must be removed from the dialog first, since addView throws for
                        // a view that already has a parent. It then goes back at its old index.
                        changeParentView(false);
                        if (mRoot != null) {

                            mRoot.addView(mView,mViewIndex);
                            collapse(mView,startHeight,startWidth);
                        }
                    });

            // Taken before expand, so the window fits twice the unscaled size plus 50 px. For
            // example, 300x200 gives 650x450.
            int newHeight = mView.getHeight() *2;
            int newWidth = mView.getWidth() *2;

            expand(mView,startHeight,startWidth);


            // create alert dialog

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

            //set new window size

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Set after show() so these sizes replace the dialog's defaults.
            lp.copyFrom(alertDialog.getWindow().getAttributes());
            lp.width = newWidth + 50;
            lp.height = newHeight + 50;
            lp.gravity = Gravity.CENTER;
            alertDialog.getWindow().setAttributes(lp);


        }
    }

    /**
     * Enables views outside the parentLayout container to allow for scaling the view up
     *@param v the parent layout
     */
    public void disableClipOnParents(View v) {

        // Turns off child clipping on v and on each ancestor that has a parent. The topmost view
        // is left as is.
        if (v.getParent() == null) {
            return;
        }

        // If the parent component has been clipped, then make it "unclipped".
        if (v instanceof ViewGroup) {
            ((ViewGroup) v).setClipChildren(false);
        }

        if (v.getParent() instanceof View) {
            disableClipOnParents((View) v.getParent());
        }
    }

    /**
     * Set the parent view of the View to Zoom
     * @param zoom True if view is showed in the popup window.
     *            False if view is returned to the vierw from where it originates
     */
    private void changeParentView(boolean zoom){

        // A parent that is not a ViewGroup throws ClassCastException, and nothing moves.
        try{
            // From the view to the popup
            if(zoom){
                mRoot = (ViewGroup) mView.getParent();
                if(mRoot != null){
                    // store the current postion of the view
                    mViewIndex= mRoot.indexOfChild(mView);
                    mRoot.removeView(mView);
                }
            } else{
                //return from the popup to the view
                ViewGroup popup = (ViewGroup) mView.getParent();
                if(popup != null){
                    popup.removeView(mView);
                }

            }

        } catch ( ClassCastException cce){
            // parent is not a ViewGroup, nothing to move
        }
    }

    /**
     * Searches for the view to zoom in the parents viewtree and assigns it to an object variable
     *
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Looks only inside the parent's subtree, so the target must be a sibling or a sibling's
        // descendant. If it is not found, mView stays null and the button does nothing.
        View view = (View)getParent();
        view = view.findViewById(mViewRef);
        mView = view;



    }

    /**
     * A later attach runs the lookup again and replaces this view.
     */
    void setView(View view){
        mView = view;
    }
}
