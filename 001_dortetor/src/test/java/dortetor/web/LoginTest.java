/*
 * Signs in through the login servlet and checks what the login and main pages then show. These are
 * the menu and user name, a one-time error after a wrong password, refusal of a user without a
 * licence, and the object name on the no-permission page.
 */
package dortetor.web;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends WebTestBase {

	/** These tests sign in, or fail to, themselves. */
	@Override
	public void signIn() {
	}

	@Test
	public void signInOpensMainPageWithMenu() throws Exception {
		login();
		Page main = page("main.jsp");
		assertTrue(main.body, main.body.contains("Номенклатури") && main.body.contains("admin"));
	}

	@Test
	public void wrongPasswordReturnsToLoginWithError() throws Exception {
		assertRedirect(post("doLogin", "username", "admin", "password", "wrong"), "login.jsp");
		Page login = page("login.jsp");
		assertTrue(login.body, login.body.contains("Неправилна парола!"));
		// Loading the page a second time no longer shows the error, so it is shown only once.
		assertTrue(page("login.jsp").body.indexOf("Неправилна парола!") < 0);
	}

	@Test
	public void userWithoutLicenceIsRefused() throws Exception {
		// Unique per run; the user gets group 99, password pw and an empty second password.
		String name = "nolic" + System.nanoTime() % 100000000;
		exec("insert into app_user_central (group_id, name, pwd, pwd2) values (99, '" + name + "', 'pw', '')");
		assertRedirect(post("doLogin", "username", name, "password", "pw"), "login.jsp");
		assertTrue(page("login.jsp").body.contains("Нямате право да използвате приложението"));
	}

	@Test
	public void noPermissionPageNamesTheObject() throws Exception {
		login();
		// Code 2400 must be resolved to its object name in the message.
		assertTrue(page("no_permission.jsp?msgParam=2400").body.contains("Нямате право да използвате: <br>Стокова наличност"));
	}
}
