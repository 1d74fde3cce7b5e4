package id.gits.Hospital.Singapore.apis;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import id.gits.Hospital.Singapore.dao.BaseApiDao;
import id.gits.Hospital.Singapore.utils.Constants;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One call of the web service. The listener hears onApiPreCall before the request goes out, then
 * either the answer's result (through onResult) or onApiResultError with the refusal's message, or
 * with "Error connection" when no readable answer came. The Context is used only when calling.
 */
public abstract class BaseApi<T> {

	public interface Listener {
		public void onApiPreCall();

		public void onApiResultError(String errorMessage);
	}

	protected final Context ctx;
	private final Listener listener;
	private final Type answerType;

	protected BaseApi(Context ctx, Listener listener, Type resultType) {
		this.ctx = ctx;
		this.listener = listener;
		this.answerType = TypeToken.getParameterized(Answer.class, resultType).getType();
	}

	/** Sends a GET of path with the name, value pairs given; null values are left out. */
	protected void get(String path, Object... params) {
		StringBuilder url = new StringBuilder(Constants.API_URL).append(path);
		char separator = '?';
		try {
			for (int i = 0; i < params.length; i += 2) {
				if (params[i + 1] != null) {
					url.append(separator).append(params[i]).append('=')
							.append(URLEncoder.encode(params[i + 1].toString(), "UTF-8"));
					separator = '&';
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		listener.onApiPreCall();
		new AQuery(ctx).ajax(url.toString(), String.class, callback());
	}

	/** Sends a POST of path with the name, value pairs given; a File value is uploaded. */
	protected void post(String path, Object... params) {
		Map<String, Object> form = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] != null)
				form.put(params[i].toString(), params[i + 1]);
		}
		listener.onApiPreCall();
		new AQuery(ctx).ajax(Constants.API_URL + path, form, String.class, callback());
	}

	private AjaxCallback<String> callback() {
		return new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				Answer<T> answer = null;
				try {
					answer = new Gson().fromJson(json, answerType);
				} catch (JsonParseException e) {
					// not JSON: reported as a failed connection below
				}
				if (answer == null || answer.getStatus() == null)
					listener.onApiResultError("Error connection");
				else if ("success".equals(answer.getStatus()))
					onResult(answer.result);
				else
					listener.onApiResultError(answer.getMessage());
			}
		};
	}

	/** Hands a successful answer's result to the listener. */
	protected abstract void onResult(T result);

	static class Answer<T> extends BaseApiDao {
		T result;
	}
}
