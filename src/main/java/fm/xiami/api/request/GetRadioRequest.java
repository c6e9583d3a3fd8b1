/*
 * Requests a radio by its required id and decodes the response with RadioParser; the annotation
 * also names uid as optional, which testParams does not check.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.api.Radio;
import fm.xiami.api.parser.Parser;
import fm.xiami.api.parser.RadioParser;
import fm.xiami.exception.MissRequestAnnotationException;

@Http(url="https://www.xiami.com/app/mobile/radio", params={GetRadioRequest.PARAM_ID}, optionalParams=GetRadioRequest.PARAM_UID)
public class GetRadioRequest extends AbstractRequest<Radio> {

	public static final String PARAM_ID = "id";
	public static final String PARAM_UID = "uid";

	public GetRadioRequest() throws MissRequestAnnotationException {
		super();
	}

	@Override
	public Parser<Radio> getParser() {
		return new RadioParser();
	}

}
