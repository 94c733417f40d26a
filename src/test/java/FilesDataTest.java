import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FilesDataTest {

	/**
	 * JUnit gives each test a fresh empty folder, so files written by one test never reach
	 * another.
	 */
	@TempDir
	Path dir;

	/**
	 * Creates the missing parent folders first, since Files.writeString fails when the directory
	 * does not exist; names are relative to dir.
	 */
	private void write(String name, String text) throws IOException {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	private String read(String name) throws IOException {
		return Files.readString(dir.resolve(name));
	}

	/** Writes an unpacked EPUB whose first spine item is the given front-matter file. */
	private void book(String fmId, String fmName, String body, String cssName, String css) throws IOException {
		// cssName is relative to dir, not to OEBPS, so tests can place the stylesheet under
		// OEBPS/css or directly in OEBPS.
		write("mimetype", "application/epub+zip");
		write("META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
		// The front-matter item comes first in both manifest and spine, ahead of ch1, so the tests
		// can see the split pages inserted where it stood.
		write("OEBPS/content.opf", "<?xml version=\"1.0\"?>\n<package><metadata><dc:title>Book</dc:title></metadata>"
				+ "<manifest><item id=\"" + fmId + "\" href=\"" + fmName + "\" media-type=\"application/xhtml+xml\"/><item id=\"ch1\" href=\"ch1.xhtml\"/></manifest>"
				+ "<spine><itemref idref=\"" + fmId + "\"/><itemref idref=\"ch1\"/></spine></package>");
		write("OEBPS/" + fmName, "<html><head><link href=\"book.css\" rel=\"stylesheet\"/></head><body>" + body + "</body></html>");
		write(cssName, css);
	}

	private void run() throws IOException {
		// The EPUB folder is the only argument main receives.
		FilesData.main(new String[] { dir.toString() });
	}

	@Test
	public void splitsXhtmlFrontMatterWithCssFolderAndToc() throws IOException {
		// Three box divs are given, Title-box, Copy-box and Toc-box, and each is expected to
		// become its own page.
		book("fm", "Text/fm.xhtml", "<div class=\"Title-box\"><p class=\"TP-title big\">My Book</p></div><div class=\"Copy-box\"><p class=\"CIP\">(c) 2026</p></div>"
				+ "<div class=\"Toc-box\"><p class=\"TOC-chapter-head\">Contents</p></div>",
				"OEBPS/css/book.css", "body { margin:0 }\np.TP-title { color:red-override }\n.big { font-size:2em }\np.CIP-head { color:gray }\np.CIP { font-size:small }\np.TOC-chapter-head { font-weight:bold }\n");
		run();

		String opf = read("OEBPS/content.opf");
		// The rewrite is expected to add an XML declaration and to append "epub-2" to the title.
		assertTrue(opf.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<package>"), opf);
		assertTrue(opf.contains("<dc:title>Bookepub-2</dc:title>"), opf);
		// The id "fm" gains the suffixes -A, -B and -C, and the hrefs keep the Text/ folder. The
		// new stylesheet goes last under css/, because book.css sat in a css folder.
		assertTrue(opf.contains("<manifest><item id=\"fm-A\" href=\"Text/Cover.xhtml\" media-type=\"application/xhtml+xml\" />"
				+ "<item id=\"fm-B\" href=\"Text/Copyright.xhtml\" media-type=\"application/xhtml+xml\" />"
				+ "<item id=\"fm-C\" href=\"Text/TOC.xhtml\" media-type=\"application/xhtml+xml\" /><item id=\"ch1\" href=\"ch1.xhtml\" />"
				+ "<item id=\"Frontmatter.css\" href=\"css/Frontmatter.css\" media-type=\"text/css\" /></manifest>"), opf);
		assertTrue(opf.contains("<spine><itemref idref=\"fm-A\" /><itemref idref=\"fm-B\" /><itemref idref=\"fm-C\" /><itemref idref=\"ch1\" /></spine>"), opf);

		// Each pair holds a page name and the exact body that page must contain.
		String[][] parts = { { "Cover", "<div class=\"Title-box\"><p class=\"TP-title big\">My Book</p></div>" },
				{ "Copyright", "<div class=\"Copy-box\"><p class=\"CIP\">(c) 2026</p></div>" },
				{ "TOC", "<div class=\"Toc-box\"><p class=\"TOC-chapter-head\">Contents</p></div>" } };
		for (String[] part : parts) {
			String html = read("OEBPS/Text/" + part[0] + ".xhtml");
			// The link climbs from Text/ to css/.
			assertTrue(html.contains("<link href=\"../css/Frontmatter.css\" rel=\"stylesheet\" />"), html);
			assertTrue(html.contains("<body>" + part[1] + "</body>"), html);
		}

		// Only rules for classes used in the front matter are kept, with the element prefix and
		// "-override" removed. For example, "p.TP-title { color:red-override }" becomes ".TP-title
		// { color:red }", while the body and p.CIP-head rules are dropped.
		assertEquals("\n.TP-title { color:red }\n.big { font-size:2em }\n.CIP { font-size:small }\n.TOC-chapter-head { font-weight:bold }\n", read("OEBPS/css/Frontmatter.css"));
		assertFalse(read("OEBPS/css/book.css").contains("-override"));
	}

	@Test
	public void splitsHtmlFrontMatterWithoutCssFolderOrToc() throws IOException {
		// Here the id equals the file name, there is no TOC content, and all the paragraphs share
		// one div that carries an id and a class.
		book("fm.html", "fm.html", "<div id=\"b\" class=\"Basic\"><p class=\"TP-title\">My Book</p><p class=\"CIP\">(c)</p><p class=\"CIP\">2026</p></div>",
				"OEBPS/book.css", "p.CIP { color:blue-override }\n");
		run();

		String opf = read("OEBPS/content.opf");
		// With no css folder, the stylesheet sits beside content.opf, and the pages keep the .html
		// extension.
		assertTrue(opf.contains("<manifest><item id=\"fm.html-A\" href=\"Cover.html\" media-type=\"application/xhtml+xml\" />"
				+ "<item id=\"fm.html-B\" href=\"Copyright.html\" media-type=\"application/xhtml+xml\" /><item id=\"ch1\" href=\"ch1.xhtml\" />"
				+ "<item id=\"Frontmatter.css\" href=\"Frontmatter.css\" media-type=\"text/css\" /></manifest>"), opf);
		assertTrue(opf.contains("<spine><itemref idref=\"fm.html-A\" /><itemref idref=\"fm.html-B\" /><itemref idref=\"ch1\" /></spine>"), opf);
		assertFalse(new File(dir.toFile(), "OEBPS/TOC.html").exists());

		String cover = read("OEBPS/Cover.html");
		assertTrue(cover.contains("<link href=\"Frontmatter.css\" rel=\"stylesheet\" />"), cover);
		// Each page's body copies the wrapper div's id and class.
		assertTrue(cover.contains("<body id=\"b\" class=\"Basic\"><div id=\"b\" class=\"Basic\">"), cover);
		assertTrue(read("OEBPS/Copyright.html").contains("<body id=\"b\" class=\"Basic\">"));
		assertEquals("\n.CIP { color:blue }\n", read("OEBPS/Frontmatter.css"));
	}

	private void assertRefused(String message, String... args) {
		// Only the message prefix is compared, so a message may carry extra text after it.
		RuntimeException e = assertThrows(RuntimeException.class, () -> FilesData.main(args));
		assertTrue(e.getMessage().startsWith(message), e.getMessage());
	}

	@Test
	public void refusesBadInput() throws IOException {
		String folder = dir.toString();
		// Each step repairs the previous error, so the next check in main is reached.
		assertRefused("Invalid argument! Input folder path needed.");
		assertRefused("Invalid argument! Input folder path not exists!", folder + "/none");
		write("file.txt", "");
		assertRefused("Invalid argument! Input path should be folder type!", folder + "/file.txt");
		assertRefused("Invalid epub folder structure!", folder);

		write("mimetype", "application/epub+zip");
		Files.createDirectories(dir.resolve("META-INF"));
		Files.createDirectories(dir.resolve("OEBPS"));
		assertRefused("Invalid epub file structure! Input folder should contains '/META-INF/container.xml'.", folder);
		write("META-INF/container.xml", "<container><rootfiles/></container>");
		assertRefused("Invalid epub member file structure! \"/META-INF/container.xml\"'s opf path not defined.", folder);
		write("META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"../content.opf\"/></rootfiles></container>");
		// The reported path is the input folder joined to the raw full-path, without normalizing.
		assertRefused("Invalid epub member file structure! \"" + folder + "/../content.opf\" is outside the input folder.", folder);

		// book rewrites container.xml with a valid rootfile, so the checks can get as far as the
		// front-matter file.
		book("fm", "fm.xhtml", "<p class=\"CIP\">(c)</p>", "OEBPS/book.css", "");
		Files.delete(dir.resolve("OEBPS/fm.xhtml"));
		assertRefused("Invalid epub member file structure! the frontmater html file not exists.", folder);
		write("OEBPS/fm.xhtml", "<html><body><p class=\"CIP\">(c)</p></body></html>");
		// A body holding one bare paragraph, without the box divs used above, is expected to be
		// refused.
		assertRefused("The frontmatter content cannot be splited!", folder);
	}
}
