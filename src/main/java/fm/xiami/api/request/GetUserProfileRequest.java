/*
 * Authenticated request for the current user's profile, building a User from the response's
 * profile object.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.api.User;
import fm.xiami.api.parser.BaseParser;
import fm.xiami.api.parser.Parser;
import fm.xiami.exception.MissRequestAnnotationException;

import org.json.JSONException;
import org.json.JSONObject;

@Http(params={}, url="https://www.xiami.com/app/mobile/profile", needAuth=true) 
public class GetUserProfileRequest extends AbstractRequest<User> {

	public GetUserProfileRequest() throws MissRequestAnnotationException {
		super();
	}

	@Override
	public Parser<User> getParser() {
		return new BaseParser<User>() {
			@Override
			public User parse(JSONObject jo) throws JSONException {
				User user = new User();
				// Reads the same fields as the login-auth response plus is_bind, but from a
				// profile object, and md5 becomes the auth token. Any missing key, including
				// is_bind, throws JSONException instead of leaving a default.
				JSONObject authJ = jo.getJSONObject("profile");
				user.setEmail(authJ.getString("email"));
				user.setAuthToken(authJ.getString("md5"));
				user.setUserId(authJ.getInt("user_id"));
				user.setNickName(authJ.getString("nick_name"));
				user.setLocation(authJ.getString("location"));
				user.setRegisterTime(authJ.getLong("register_time"));
				user.setAvatarUrl(authJ.getString("avatar"));
				user.setPassInitial(authJ.getBoolean("pass_initial"));
				user.setBind(authJ.getBoolean("is_bind"));
				return user;
			}
		};
	}

	

}
