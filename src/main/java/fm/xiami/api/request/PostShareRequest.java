/*
 * Declares an authenticated POST with objid, app, type and content as required parameters; the
 * parser it supplies is null.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.api.parser.Parser;
import fm.xiami.exception.MissRequestAnnotationException;

@Http(method=Http.Method.POST, url="https://www.xiami.com/app/mobile/share-post", needAuth=true, params={PostShareRequest.OBJID, PostShareRequest.APP, PostShareRequest.TYPE, PostShareRequest.CONTENT})
public class PostShareRequest extends AbstractRequest<Boolean> {

	public static final String OBJID = "objid";
	// Not among the required names, so testParams never checks it.
	public static final String OBJID2 = "objid2";
	public static final String APP = "app";
	public static final String TYPE = "type";
	public static final String CONTENT = "content";

	public PostShareRequest() throws MissRequestAnnotationException {
		super();
	}

	@Override
	public Parser<Boolean> getParser() {
		return null;
	}

}
