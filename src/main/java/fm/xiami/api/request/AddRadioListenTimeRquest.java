/*
 * Authenticated request that reuses the listen-chart parser from its superclass, while its own
 * annotation supplies the URL and the single time parameter.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.exception.MissRequestAnnotationException;

@Http(params="time", needAuth=true, url="https://www.xiami.com/app/mobile/count-radio")
public class AddRadioListenTimeRquest extends GetRadioListenChartRequest {

	public AddRadioListenTimeRquest() throws MissRequestAnnotationException {
		super();
	}

}
