/*
 * Renders each ShareService as a list row showing an icon chosen by service id, the service name,
 * and either the bound nickname or a not-bound label. ShareManageActivity supplies the list, and
 * ShareActivity uses the three id constants to tag its toggle buttons.
 */
package fm.xiami.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fm.xiami.api.ShareService;
import fm.xiami.boas.R;

import java.util.List;

public class ShareServiceAdapter extends ArrayAdapter<ShareService>
{
	
	/**
	 * Service ids as returned by ShareService.getServiceId(); they also serve as toggle tags and
	 * inside shareTo[...] keys.
	 */
	public static final String SERVICE_ID_WEIBO = "sina";
	
	public static final String SERVICE_ID_RENREN = "renren";
	
	public static final String SERVICE_ID_QZONE = "qzone";
	
	LayoutInflater mInflater;
	
	public ShareServiceAdapter(Context context, List<ShareService> objects) {
		// Resource id 0 is passed because getView inflates its own row layout and never uses a
		// default one.
		super(context, 0, objects);
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused; only a missing view is inflated.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.share_set_item, null);
		}
		
		ShareService s = getItem(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.share_set_item_icon);
		if (SERVICE_ID_WEIBO.equals(s.getServiceId()))
		{
			icon.setImageResource(R.drawable.ic_weibo);
		}
		else if (SERVICE_ID_RENREN.equals(s.getServiceId()))
		{
			icon.setImageResource(R.drawable.ic_renren);			
		}
		else if (SERVICE_ID_QZONE.equals(s.getServiceId()))
		{
			icon.setImageResource(R.drawable.ic_qzone);
		}
		else
		{
			// Unknown ids clear the icon so a recycled row doesn't keep a previous service's
			// image.
			icon.setImageBitmap(null);
		}
		TextView serviceName = (TextView) convertView.findViewById(R.id.share_set_item_text);
		serviceName.setText(s.getName());
		
		TextView status = (TextView) convertView.findViewById(R.id.share_set_item_status);
		// Bound services show the account nickname, and unbound ones show the not_binded string.
		status.setText(s.getIsBinded() ? s.getNickname() : getContext().getString(R.string.not_binded));
		
		return convertView;
	}
	
	
	
}
