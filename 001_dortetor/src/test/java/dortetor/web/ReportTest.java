/*
 * Runs the stock availability report through its menu link, form and view as the manager. It also
 * checks that both the form and the view redirect a user without the report's right to the
 * no-permission page.
 */
package dortetor.web;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ReportTest extends WebTestBase {

	@Test
	public void availabilityReportShowsStockInScrollingView() throws Exception {
		int[] data = pharmacyData();
		assertTrue(page("menu_reports.jsp").body.contains("doReport?rptName=rptAvlblQntByArts&setRptParams=1"));
		Page form = page("doReport?rptName=rptAvlblQntByArts&setRptParams=1");
		// The form's rptName field may be quoted either way; its value is what the post sends
		// back.
		Matcher rptName = Pattern.compile("name=['\"]rptName['\"][^>]*value=['\"]([^'\"]*)").matcher(form.body);
		assertTrue(form.body, rptName.find());
		assertRedirect(post("doReport", "rptName", rptName.group(1), "rptActionParam", "3", "PharmacyIDsParam", "-1", "GroupIDsParam", "-1",
				"DeliveryTypeIDParam", "0", "ProducerIDParam", "-1", "QntUnderParam", "0", "ArticleIDParam", "", "SortPrmParam", "-1"),
				"doViewReport?newView=1");
		Page report = page("doViewReport?newView=1");
		// The article that pharmacyData makes is named A plus the delivery id, so data[2] finds
		// its row.
		assertTrue(report.body, report.body.contains("A" + data[2]) && report.body.contains("tableScroll"));
		for (String file : new String[] {"rptext/jquery.min.js", "rptext/jquery.tablescroll.js", "rptext/jquery.tablescroll.css"}) {
			page(file);
		}
	}

	/** The report view asks for the report's right as the report's form does. */
	@Test
	public void reportIsNotShownWithoutItsRight() throws Exception {
		loginWithoutRights();
		assertRedirect(get("doReport?rptName=rptAvlblQntByArts"), "no_permission.jsp?msgParam=2400");
		assertRedirect(get("doViewReport"), "no_permission.jsp?msgParam=2400");
	}
}
