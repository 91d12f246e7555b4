/*
 * Shows a list of choices from a BasePopUpAdapter in a focusable drop-down popup below an anchor
 * view, and reports taps through OnItemSelected with the adapter and position. The constructor
 * configures the popup window and inflates the list layout. show sizes the popup to the widest row
 * the first time it runs and keeps that width for later calls. The remaining methods expose
 * dismissal, showing state and a dismiss listener.
 */
package kz.dalteto.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import kz.dalteto.R;
import kz.dalteto.ui.adapter.BasePopUpAdapter;

public class BasePopUpWindow {

    private ListView mListView;
    /**
     * Popup width in pixels. It stays zero until the first show call measures the rows.
     */
    private int mWidth;
    private OnItemSelected mOnItemSelected;
    private PopupWindow mPopup;
    private BasePopUpAdapter mBaseAdapter;

    public BasePopUpWindow(Context context, AttributeSet attrs, int defStyle, OnItemSelected onItemSelected, BasePopUpAdapter baseAdapter){
        mPopup = new PopupWindow(context, attrs, defStyle);

        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.layout_sort_back_rounded);
        mPopup.setBackgroundDrawable(drawable);
        mPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        mPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mPopup.setClippingEnabled(true);
        mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // A focusable popup takes key input, such as the back key, while it is shown.
        mPopup.setFocusable(true);

        mOnItemSelected = onItemSelected;

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.layout_sort_popup, null);
        mListView = (ListView)v.findViewById(R.id.layout_sort_popup_listview);
        mBaseAdapter = baseAdapter;
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the adapter along so the callback can read the chosen item by its
                // position.
                mOnItemSelected.onItemSelected(mBaseAdapter, position);
            }
        });
        mListView.setAdapter(baseAdapter);

        mPopup.setContentView(v);
    }

    public void show(View anchor, int positionX, int positionY){
        // Measurement runs only while no width is stored, so rows added to the adapter later do
        // not widen the popup.
        if(mWidth <= 0) {
            ListView listViewParent = (ListView) mPopup.getContentView();

            int totalWidth = 0;
            View item = null;
            for (int i = 0; i < listViewParent.getAdapter().getCount(); i++) {
                // Each row is built fresh with no convertView so it can be measured on its own.
                item = listViewParent.getAdapter().getView(i, null, listViewParent);
                ViewGroup.LayoutParams params = item.getLayoutParams();
                if(params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    item.setLayoutParams(params);
                }
                // UNSPECIFIED lets each row report its natural size, and the size value passed is
                // ignored in this mode.
                item.measure(View.MeasureSpec.makeMeasureSpec(item.getMeasuredWidth(), View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(item.getMeasuredWidth(), View.MeasureSpec.UNSPECIFIED));
                totalWidth = Math.max(totalWidth, item.getMeasuredWidth());
            }

            // Giving padding width
            mWidth = totalWidth+20;
        }

        mPopup.setWidth(mWidth);
        mPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // A call while the popup is already open only updates its size.
        if(!mPopup.isShowing())
            mPopup.showAsDropDown(anchor, positionX, positionY);
    }

    public boolean isShowing(){
        return mPopup.isShowing();
    }

    public interface OnItemSelected{
        void onItemSelected(BasePopUpAdapter adapter, int position);
    }

    public void dismissPopUp(){
        mPopup.dismiss();
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        if (mPopup != null) {
            mPopup.setOnDismissListener(onDismissListener);
        }
    }
}
