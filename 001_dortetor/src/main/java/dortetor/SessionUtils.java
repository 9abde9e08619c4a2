/*
 * Reads the session's CURRENT_USER_ID attribute as an int, returning -1 when it is missing or not
 * an integer.
 */
package dortetor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionUtils {

	public static int getAppUserId(HttpServletRequest aRequest) {
		int aRes = 0;
		HttpSession session = aRequest.getSession();

		// A missing attribute becomes the text null here, which fails to parse and so gives -1.
		String aAppUserIdStr = session.getAttribute("CURRENT_USER_ID") + "";

		try {

			if (aAppUserIdStr == null) {
				aAppUserIdStr = "-1";
			}

			aRes = Integer.parseInt(aAppUserIdStr);

		} catch (Exception e) {
			aRes = -1;
		}

		return aRes;
	}

}
