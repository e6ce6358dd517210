package prisato.variables.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The renamers a copy or move maps its target names with.
 */
public class RenamerTest {

	@Test
	public void globRenamerMapsTheStarPartAndRefusesOtherNames() throws Exception {
		Glob_Renamer renamer = new Glob_Renamer();
		renamer.setFromPattern("*.txt");
		// The star of the target takes the text the source star matched, so report.txt gives
		// old_report.bak.
		renamer.setToPattern("old_*.bak");
		assertEquals("old_report.bak", renamer.map("report.txt"));
		assertNull(renamer.map("report.log"));
	}

	@Test
	public void regexRenamerFillsInTheGroups() throws Exception {
		Regex_Renamer renamer = new Regex_Renamer();
		renamer.setFromPattern("(\\w+)_(\\d+)\\.csv");
		// \2 and \1 stand for the second and first groups, so sales_2024.csv gives 2024-sales.csv.
		renamer.setToPattern("\\2-\\1.csv");
		assertEquals("2024-sales.csv", renamer.map("sales_2024.csv"));
		assertNull(renamer.map("sales.csv"));
	}
}
