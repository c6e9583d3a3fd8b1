/*
 * Shows a share dialog for one object named by the id, id2 and type intent extras, fetches its
 * description and the user's share-service binding state from the server, and posts the share to
 * the chosen services. onCreate reads the extras and wires the submit and cancel buttons. onResume
 * triggers getObjectInformation, whose callback fills the hint, cover image and three toggle
 * buttons through showInformation and showService. Turning on a toggle whose service is absent or
 * unbound opens WebViewActivity to bind it. submit sends the checked toggles with the same object
 * parameters, then finishes after the post callback.
 */
package fm.xiami.share;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import fm.xiami.api.IFApplication;
import fm.xiami.api.ShareObject;
import fm.xiami.api.ShareService;
import fm.xiami.api.request.PostShareRequest;
import fm.xiami.api.request.ResolveShareObjectRequest;
import fm.xiami.boas.R;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.MissRequestParamsException;
import fm.xiami.util.Log;
import fm.xiami.util.XQuery;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 分享对话框
 *
 */
public class ShareActivity extends Activity implements CompoundButton.OnCheckedChangeListener
{

	/**
	 * code of song, album, artist, collect, radio's share
	 * 
	 *
	 */
	public enum SHARE {
		song, album, artist, collect, radio
	}

	
	/**
	 * Intent extra keys read in onCreate; TYPE has the same value as WebViewActivity.TYPE, so it
	 * also carries the service id when a bind page is opened.
	 */
	public static final String ID = "id";

	public static final String ID2 = "id2";

	public static final String TYPE = "type";
	
	/**
	 * The post's redirect must equal this exact string for submit to report success; any other
	 * redirect, including none, counts as failure.
	 */
	public static final String SHARE_SUCCESS = "http://www.music.example/app/mobile/shareok";

	private int mId;

	private String mType;
	
	private ShareObject mObject = null;

	/**
	 * -1 means there is no secondary id; only values above zero are sent as objid2.
	 */
	private int mId2 = -1;

	IFApplication mStore;

	XQuery mQuery;
	
	/**
	 * Service id mapped to binding state, replaced in showService and read by onCheckedChanged to
	 * decide whether a toggled service must be bound first.
	 */
	Map<String, ShareService> mServices = new HashMap<String, ShareService>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_popwindow);
		Intent intent = getIntent();
		// Missing extras become -1 for the ids and null for type, and these values are sent
		// unchanged in the request parameters.
		mId = intent.getIntExtra(ID, -1);
		mId2 = intent.getIntExtra(ID2, -1);
		mType = intent.getStringExtra(TYPE);
		mStore = (IFApplication) getApplication();
		mQuery = new XQuery(this);
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	
	
	@Override
	protected void onResume() {
		// Nothing in this class assigns mObject, so this check passes on every resume and the
		// binding state is refetched, for example after returning from WebViewActivity.
		if (mObject == null)
		{
			loadObject();
		}
		super.onResume();
	}



	/**
	 * load object information, such as name, icon url, service list
	 * 
	 * 
	 */
	private void loadObject()
	{
		getObjectInformation();
	}
	
	

	public void showService(Map<String, ShareService> services)
	{
		// The entries are copied into the activity's own map, so later lookups in onCheckedChanged
		// use this snapshot.
		mServices.clear();
		mServices.putAll(services);
		ToggleButton btnWeibo = (ToggleButton) findViewById(R.id.share_to_weibo);
		ToggleButton btnRenren = (ToggleButton) findViewById(R.id.share_to_renren);
		ToggleButton btnQq = (ToggleButton) findViewById(R.id.share_to_qq);
		// Each button is tagged with its service id; applyService builds the shareTo key from the
		// tag and onCheckedChanged uses it to look up the service.
		displayIcon(services, ShareServiceAdapter.SERVICE_ID_WEIBO, btnWeibo);
		displayIcon(services, ShareServiceAdapter.SERVICE_ID_QZONE, btnQq);
		displayIcon(services, ShareServiceAdapter.SERVICE_ID_RENREN, btnRenren);		
		findViewById(R.id.share_to_list).setVisibility(View.VISIBLE);
	}
	
	
	private void displayIcon(Map<String, ShareService> services, String name, ToggleButton btn)
	{
		ShareService service = services.get(name);
		btn.setTag(name);
		// The listener is attached before setChecked, so this call also runs onCheckedChanged; it
		// only checks buttons whose service is bound, so no bind page opens here.
		btn.setOnCheckedChangeListener(this);
		if (service != null)
		{
			btn.setChecked(service.getIsBinded());
		}
		else
		{
			btn.setChecked(false);
		}
	}
	
	

	public void showInformation(ShareObject obj)
	{
		TextView hint = (TextView) findViewById(R.id.share_hint);
		hint.setText(obj.getMsg());		
		if (obj.getImgUrl() != null)
		{
			mQuery.recycle(getWindow().getDecorView().findViewById(android.R.id.content));
			mQuery.id(R.id.share_img).progress(R.id.share_cover_loading).image(obj.getImgUrl(), false, true);
		}
	}
	
	
	/**
	 * get the detail object information
	 */
	public void getObjectInformation()
	{
		try
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("objid", String.valueOf(mId));
			// objid2 is added only for a positive secondary id, so the default -1 leaves it out.
			if (mId2 > 0)
			{
				params.put("objid2", String.valueOf(mId2));
			}
			params.put("app", mStore.getAppName());
			params.put("type", mType);
			String[] auth = mStore.getAuthInfo();
			
			{
				// The two auth entries are applied to mQuery before the request is sent.
				mQuery.auth(auth[0], auth[1]);
				
			}
			
			mQuery.ajaxGet(new ResolveShareObjectRequest(), params, new AjaxCallback<Pair<ShareObject, Map<String, ShareService>>>() {
				public void callback(String url, Pair<ShareObject, Map<String, ShareService>> result, AjaxStatus status)
				{

					// A null result means the lookup failed; the dialog cannot work without the
					// object, so it shows a toast and closes.
					if (result != null)
					{
						ShareObject object = result.first;
						// The server's object is stamped with the local id, type and id2 before it
						// is displayed.
						object.setId(mId);
						object.setType(mType);
						object.setId2(mId2);
						showInformation(object);
						showService(result.second);
					}
					else
					{
						Log.d("getServiceRequest: ajax callback object is null");
						Toast.makeText(ShareActivity.this, R.string.share_fetch_fail,
								Toast.LENGTH_SHORT).show();
						finish();
					}
				}

			});
		}
		catch (MissRequestParamsException e)
		{
			e.printStackTrace();
		}
		catch (MissRequestAnnotationException e)
		{
			e.printStackTrace();
		}

	}

	
	private void submit()
	{
		try
		{
			Map<String, String> params = new HashMap<String, String>();
			ToggleButton btnWeibo = (ToggleButton) findViewById(R.id.share_to_weibo);
			ToggleButton btnRenren = (ToggleButton) findViewById(R.id.share_to_renren);
			ToggleButton btnQq = (ToggleButton) findViewById(R.id.share_to_qq);
			TextView content = (TextView) findViewById(R.id.share_content);
			// Each checked toggle adds shareTo[tag]=on; for example, a checked button tagged with
			// SERVICE_ID_QZONE adds shareTo[qzone]=on, and unchecked services are left out.
			applyService(btnQq, params);
			applyService(btnRenren, params);
			applyService(btnWeibo, params);
			
			params.put("objid", String.valueOf(mId));
			if (mId2 > 0)
			{
				params.put("objid2", String.valueOf(mId2));
			}
			params.put("app", mStore.getAppName());
			params.put("type", mType);
			
			params.put("content", content.getText().toString());
			String[] auth = mStore.getAuthInfo();
			{
				// A new ProgressDialog becomes mQuery's progress indicator for this post.
				Dialog d = new ProgressDialog(this);
				mQuery.auth(auth[0], auth[1]);
				mQuery.progress(d);
			}
			
			
			
			mQuery.ajaxPost(new PostShareRequest(), params, new AjaxCallback<Boolean>() {
				public void callback(String url, Boolean result, AjaxStatus status)
				{
					
					// Success is judged only by the redirect URL, not by result; either way the
					// activity finishes.
					if (SHARE_SUCCESS.equals(status.getRedirect()))
					{
						Toast.makeText(ShareActivity.this, R.string.share_success,
								Toast.LENGTH_SHORT).show();
						finish();
					}
					else
					{
						Toast.makeText(ShareActivity.this, R.string.share_fail,
								Toast.LENGTH_SHORT).show();
						finish();
					}
					
				}

			});
		}
		catch (MissRequestParamsException e)
		{
			e.printStackTrace();
		}
		catch (MissRequestAnnotationException e)
		{
			e.printStackTrace();
		}
	}
	
	
	private void applyService(ToggleButton btn, Map<String, String> params)
	{
		if (btn.isChecked())
		{
			params.put("shareTo[" + btn.getTag() + "]", "on");
		}
	}

	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only turning a toggle on matters here; the toggle stays checked while the bind page is
		// open, and the refetch on the next resume resets it from the server's state.
		if (isChecked)
		{
			String serviceId = (String) buttonView.getTag();
			ShareService service = mServices.get(serviceId);
			if (service == null || !service.getIsBinded())
			{
				Intent intent = new Intent(ShareActivity.this, WebViewActivity.class);
				intent.putExtra(TYPE, serviceId);
				startActivity(intent);
			}
		}
	}
	
}
