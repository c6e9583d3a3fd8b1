/*
 * Lists the user's share services with their binding state and lets the user bind or unbind each
 * one. onCreate backs a ShareServiceAdapter with mServices. Each onResume closes the screen if
 * there is no network; otherwise it calls refleshBindStatus to refetch the list, which also
 * refreshes it after returning from WebViewActivity. Tapping a bound row asks for confirmation and
 * sends an unbind request, then reloads the list on success. Tapping an unbound row opens
 * WebViewActivity with the service id to bind it.
 */
package fm.xiami.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import fm.xiami.api.IFApplication;
import fm.xiami.api.ShareService;
import fm.xiami.api.request.GetServicesRequest;
import fm.xiami.api.request.UnbindServiceRequest;
import fm.xiami.boas.R;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.MissRequestParamsException;
import fm.xiami.util.Log;
import fm.xiami.util.NetworkUtil;
import fm.xiami.util.XQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 分享管理列表
 * 
 * 
 */
public class ShareManageActivity extends Activity implements AdapterView.OnItemClickListener
{

	ArrayAdapter<ShareService> mAdapter;

	IFApplication mStore;

	XQuery mQuery;

	/**
	 * The list shared with mAdapter; refleshBindStatus replaces its contents in place, so the
	 * adapter always sees the same list object.
	 */
	List<ShareService> mServices = new ArrayList<ShareService>();

	/**
	 * The loading overlay, also passed to mQuery as the progress view for both requests.
	 */
	LinearLayout loading;
	
	/**
	 * Set from builder.show() in doClearBind; the yes handler and the unbind callback reach the
	 * dialog through this field.
	 */
	AlertDialog confirmDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStore = (IFApplication) getApplication();
		mQuery = new XQuery(this);
		setContentView(R.layout.share_set);
		ListView shareListView = (ListView) findViewById(R.id.share_set_list);
		mAdapter = new ShareServiceAdapter(this, mServices);
		shareListView.setAdapter(mAdapter);
		shareListView.setOnItemClickListener(this);
		this.loading = (LinearLayout) findViewById(R.id.loading);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so a lost connection closes the screen instead of sending the
		// request.
		if (NetworkUtil.getConnectState(this) == NetworkUtil.CONNECT_NONE)
		{
			Toast.makeText(this, R.string.warning_no_network,
					Toast.LENGTH_SHORT).show();
			finish();
		}
		else
		{
			refleshBindStatus();
		}
	}

	
	public void refleshBindStatus()
	{
		try
		{
			String[] info = mStore.getAuthInfo();
			
			// A request is made only with a two-element auth array; otherwise nothing is fetched.
			if (info != null && info.length == 2)
			{
				mQuery.auth(info[0], info[1]);
				mQuery.progress(loading);
				mQuery.ajaxGet(new GetServicesRequest(), null, new AjaxCallback<List<ShareService>>() {
					
					@Override
					public void callback(String url, List<ShareService> objects, AjaxStatus status) {
						// On failure the previous list stays on screen and the overlay is not
						// hidden here.
						if (objects == null)
						{
							Log.d("getServiceRequest: ajax callback object is null");
							Toast.makeText(ShareManageActivity.this, "获取信息失败，请重试",
									Toast.LENGTH_SHORT).show();
						}
						else
						{
							// The list is cleared and refilled, then the adapter is notified so
							// the rows redraw.
							mServices.clear();
							mServices.addAll(objects);
							mAdapter.notifyDataSetChanged();
							loading.setVisibility(View.INVISIBLE);
						}
					}
				});
				
				
			}
			
			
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
	
	
	private void doBind(ShareService item)
	{
		Intent intent = new Intent(ShareManageActivity.this, WebViewActivity.class);
		// The service id travels under the shared TYPE key, which WebViewActivity reads to build
		// its bind URL.
		intent.putExtra(ShareActivity.TYPE, item.getServiceId());
		startActivity(intent);
		return;
	}
	
	
	private void doClearBind(ShareService item)
	{
		final String serviceId = item.getServiceId();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog can't be dismissed with back, so the user must choose yes or no.
		builder.setCancelable(false);
		String msg = getString(R.string.share_unbind_warning) + item.getName();
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// confirmDialog is already assigned here, because show() returns before any button
				// click is handled.
				confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
				Map<String, String> params = new HashMap<String, String>();
				params.put("id", serviceId);
				try
				{
					String[] info = mStore.getAuthInfo();
					
					if (info != null && info.length == 2)
					{
						mQuery.auth(info[0], info[1]);
						mQuery.progress(loading);
						mQuery.ajaxGet(new UnbindServiceRequest(), params,
								new AjaxCallback<Boolean>() {

									@Override
									public void callback(String url, Boolean object,
											AjaxStatus status) {
										// A null result only closes the dialog, with no toast.
										if (object == null) {
											Log.d("UnbindServiceRequest: ajax callback object is null");
											confirmDialog.cancel();
										} else {
											if (object) {
												Toast.makeText(ShareManageActivity.this,
														getString(R.string.share_unbind_success),
														Toast.LENGTH_SHORT).show();
												// The list is reloaded after a successful unbind so
												// the row shows its new state.
												refleshBindStatus();
											} else {
												Toast.makeText(ShareManageActivity.this,
														getString(R.string.share_unbind_failed),
														Toast.LENGTH_SHORT).show();
											}
											confirmDialog.cancel();
										}
									}
								});
					}
					
				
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
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		confirmDialog = builder.show();
	}
	
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The position indexes mServices directly because the adapter is backed by the same list.
		ShareService s = mServices.get(position);
		if (s.getIsBinded())
		{
			doClearBind(s);
		}
		else
		{
			doBind(s);
		}
	}

}
