/*
 * Authenticated request whose required count parameter is sent to the server as given; SongsParser
 * decodes the response into a song list.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.api.Song;
import fm.xiami.api.parser.Parser;
import fm.xiami.api.parser.SongsParser;
import fm.xiami.exception.MissRequestAnnotationException;

import java.util.List;

@Http(url="https://www.xiami.com/app/mobile/recommand", params={GetRecommendSongsRequest.PARAM_COUNT}, needAuth=true)
public class GetRecommendSongsRequest extends AbstractRequest<List<Song>> {

	public static final String PARAM_COUNT = "count";
	
	public GetRecommendSongsRequest() throws MissRequestAnnotationException {
		super();
	}

	@Override
	public Parser<List<Song>> getParser() {
		return new SongsParser();
	}

}
