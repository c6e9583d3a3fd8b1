/*
 * Authenticated request with no required parameters whose response ShareServiceParser decodes into
 * a list of ShareService.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.api.ShareService;
import fm.xiami.api.parser.Parser;
import fm.xiami.api.parser.ShareServiceParser;
import fm.xiami.exception.MissRequestAnnotationException;

import java.util.List;

@Http(needAuth=true, params={}, url="https://www.xiami.com/app/mobile/services")
public class GetServicesRequest extends AbstractRequest<List<ShareService>> {

	public GetServicesRequest() throws MissRequestAnnotationException {
		super();
	}

	// doRequest calls getParser once per request, so each call gets a fresh parser.
	@Override
	public Parser<List<ShareService>> getParser() {
		return new ShareServiceParser();
	}

}
