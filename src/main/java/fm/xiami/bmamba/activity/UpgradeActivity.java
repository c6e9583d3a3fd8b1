/*
 * Shows the upgrade layout. Tapping install fetches the app info through XQuery's callback and
 * opens the returned url with ACTION_VIEW, which leaves the choice of app to the system. A null
 * response shows a request-error toast instead.
 */
package fm.xiami.bmamba.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import fm.xiami.api.request.GetRadioAppInfoRequest;
import fm.xiami.bmamba.R;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.MissRequestParamsException;
import fm.xiami.util.XQuery;

import java.util.Map;

/**
 * The forced upgrade: the only way on is to install the latest version of the app.
 */
public class UpgradeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade);
		findViewById(R.id.install).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				install();
			}
		});
	}

	private void install() {
		try {
			new XQuery(this).ajaxGet(new GetRadioAppInfoRequest(), null,
					new AjaxCallback<Map<String, String>>() {
						@Override
						public void callback(String url, Map<String, String> info, AjaxStatus status) {
							// info arrives as null when the request fails, so the toast is the
							// only feedback the user gets.
							if (info == null) {
								Toast.makeText(UpgradeActivity.this, R.string.warning_request_error,
										Toast.LENGTH_SHORT).show();
							} else {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info
										.get(GetRadioAppInfoRequest.KEY_APP_URL))));
							}
						}
					});
		} catch (MissRequestParamsException e) {
			// Failures while building the request are only printed, so in that case the tap shows
			// nothing.
			e.printStackTrace();
		} catch (MissRequestAnnotationException e) {
			e.printStackTrace();
		}
	}
}
