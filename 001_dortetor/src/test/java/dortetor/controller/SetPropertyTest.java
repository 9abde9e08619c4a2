/*
 * Applies one posted form field to a fresh business object through each controller's setProperty
 * and checks the object's getter. A checkbox value of 1 sets the article's controlled-dose flag,
 * and text is copied to the user's comment.
 */
package dortetor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dortetor.businessobjects.AppUser;
import dortetor.businessobjects.Article;

/** Edit-form fields that are posted must reach the edited object. */
public class SetPropertyTest {

	@Test
	public void articleControlledDoseFlagIsApplied() {
		Article aArticle = new Article();
		// The returned empty string is the expected result for a valid value; the last argument is
		// passed as null.
		assertEquals("", ArticleController.setProperty(aArticle, "ArticleIsControlledDoseParam", "1", null));
		assertTrue(aArticle.isControlledDose());
	}

	@Test
	public void appUserCommentIsApplied() {
		AppUser aUser = new AppUser();
		AppUserController.setProperty(aUser, "AppUserComment", "Смяна на касата");
		assertEquals("Смяна на касата", aUser.getComment());
	}
}
