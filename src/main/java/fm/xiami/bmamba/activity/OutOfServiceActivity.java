package fm.xiami.bmamba.activity;

import android.os.Bundle;

import fm.xiami.bmamba.R;

/**
 * Shown when the service check says the service is out of reach from here.
 */
public class OutOfServiceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.out_of_service);
	}
}
