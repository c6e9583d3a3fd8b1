/*
 * Wraps one inflated share_set_item row for a sharing service, holding its icon, name and status
 * views plus the service id and a bound flag. Callers build it with a Context, set the name,
 * status, id and icon, and then add the view from getItemContainer to a layout.
 */
package fm.xiami.bmamba.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fm.xiami.bmamba.R;
import fm.xiami.util.XQuery;

public class ShareListItem {
	LinearLayout itemContainer;
	ImageView icon;
	TextView serviceName;
	TextView status;
	String serviceId;
	/**
	 * Stored only; setting it does not change any view.
	 */
	boolean binded;
	XQuery mQuery;
	
	final static public String SERVICE_ID_WEIBO = "sina";
	final static public String SERVICE_ID_RENREN = "renren";
	final static public String SERVICE_ID_QZONE = "qzone";
	
	public ShareListItem(Context context){
		// With a null parent, the root's layout attributes from the XML are ignored, and the
		// container gets layout parameters only when it is added to a parent.
		itemContainer = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.share_set_item, null);
		icon = (ImageView)itemContainer.findViewById(R.id.share_set_item_icon);
		serviceName = (TextView)itemContainer.findViewById(R.id.share_set_item_text);
		status = (TextView)itemContainer.findViewById(R.id.share_set_item_status);
		mQuery = new XQuery(context);
	}
	
	public LinearLayout getItemContainer(){
		return itemContainer;
	}
	
	public void setServiceName(String name){
		serviceName.setText(name);
	}
	
	public String getServiceName(){
		// Reads the current text of the view instead of a separate stored field.
		return serviceName.getText().toString();
	}
	
	public void setStatus(String status){
		this.status.setText(status);
	}
	
	public void setServiceId(String id){
		this.serviceId = id;
	}
	
	public String getServiceId(){
		return this.serviceId;
	}
	
	/**
	 * Ids that match none of the three constants, including null, leave the current image
	 * unchanged.
	 */
	public void setIcon(String id){
		if(SERVICE_ID_WEIBO.equals(id)){
			icon.setImageResource(R.drawable.ic_weibo);
		}else if(SERVICE_ID_RENREN.equals(id)){
			icon.setImageResource(R.drawable.ic_renren);
		}else if(SERVICE_ID_QZONE.equals(id)){
			icon.setImageResource(R.drawable.ic_qzone);
		}
	}
	
	public boolean isBinded(){
		return this.binded;
	}
	
	public void setBinded(boolean binded){
		this.binded = binded;
	}
}
