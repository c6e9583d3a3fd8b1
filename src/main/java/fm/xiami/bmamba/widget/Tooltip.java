/*
 * Full-screen, focusable popup that shows a hint layout pointing at an anchor view, chosen by
 * type. The constructor inflates the layout for the type and pads its head view so the pointer
 * lines up with the centre of the anchor on screen, so the anchor must already be laid out when
 * the tooltip is built. Tapping anywhere on the content dismisses it, and show places it at the
 * top-left of the parent's window.
 */
package fm.xiami.bmamba.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import fm.xiami.bmamba.R;

public class Tooltip extends PopupWindow {
    private LayoutInflater mInflater;
    private View content;
    private View anchor;
    private View parent;
    private TooltipType type;
    
    public static enum TooltipType{
        FAV_BTN,
        KNOB_BTN
    }
    
    public Tooltip(Context context,View anchor,View parent,TooltipType type) {
        super(context);
        this.anchor = anchor;
        this.parent = parent;
        this.type = type;
        this.mInflater = LayoutInflater.from(context);
        
        switch (type) {
            case FAV_BTN:
                initTooltipFav();
                break;
            case KNOB_BTN:
                initTooltipKnob();
                break;
            default:
                break;
        }
        
        // With outside touches off and focus on, taps go to the content, whose click handler
        // closes the popup.
        setOutsideTouchable(false);
        setFocusable(true);
        
        content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // No background drawable, so the transparent parts of the layout show the screen behind.
        setBackgroundDrawable(null);
    }

    private void initTooltipFav(){
        content = mInflater.inflate(R.layout.tooltip_fav, null);
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        setContentView(content);
        
        View head = content.findViewById(R.id.head_fav);
        
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // Left padding centers the head on the anchor. Example: anchor at x=100, width 60, head 40
        // wide gives 100 + 30 - 20 = 110. Bottom padding is the screen height minus the anchor's
        // top.
        head.setPadding(loc[0] + anchor.getWidth() / 2 -
                        content.getResources().getDrawable(R.drawable.tooltip_head_1).getMinimumWidth() / 2, 0, 0,
                        content.getResources().getDisplayMetrics().heightPixels-loc[1]);
    }

    private void initTooltipKnob(){
        content = mInflater.inflate(R.layout.tooltip_knob, null);
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        View head = content.findViewById(R.id.head_knob);
        
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // Same horizontal centering as the favourite tip, but with top padding down to two thirds
        // of the anchor's height.
        head.setPadding(loc[0] + anchor.getWidth() / 2 -
                        content.getResources().getDrawable(R.drawable.tooltip_head_2).getMinimumWidth() / 2,
                        loc[1] + anchor.getHeight() * 2 / 3, 0, 0);

        setContentView(content);
    }
    
    public void show(){
        switch (type) {
            case FAV_BTN:
                // Both types use the same placement; only the content and padding differ.
                showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
                break;

            case KNOB_BTN:
                showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
                break;
            default:
                break;
        }
    }
}
