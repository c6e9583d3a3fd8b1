/*
 * Authenticated, paged request for a user's song list; uid, page and limit are required by the
 * annotation, and SongsParser decodes the response.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.api.Song;
import fm.xiami.api.parser.Parser;
import fm.xiami.api.parser.SongsParser;
import fm.xiami.exception.MissRequestAnnotationException;

import java.util.List;

@Http(url="https://www.xiami.com/app/mobile/lib-songs", params={GetFavedSongsRequest.PARAM_UID, GetFavedSongsRequest.PARAM_PAGE, GetFavedSongsRequest.PARAM_LIMIT}, needAuth=true)
public class GetFavedSongsRequest extends AbstractRequest<List<Song>> {

	// The annotation refers to these constants, so callers that build the map with them stay in
	// step with testParams.
	public static final String PARAM_UID = "uid";
	public static final String PARAM_PAGE = "page";
	public static final String PARAM_LIMIT = "limit";

	public GetFavedSongsRequest() throws MissRequestAnnotationException {
		super();
	}

	@Override
	public Parser<List<Song>> getParser() {
		return new SongsParser();
	}

}
