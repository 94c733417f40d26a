import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.jsoup.select.Selector;

public class FilesData extends FilesDataSplitCss {
	
	// Input and Member files paths
	public static File inputFolder = null;
	/**
	 * These fields are set by updateOPF and read by process. They stay null until updateOPF runs.
	 */
	public static File containerXMLFile = null;
	public static Document containerXML = null;
	public static File opfFile = null;
	public static Document opfXML = null;
	public static File fileToSplit = null;
	public static Document filetoSplitXML = null;
	
	public static void main(String[] args) throws IOException {
		if(args.length==0){
			RuntimeException e = new RuntimeException("Invalid argument! Input folder path needed.");
			throw e;
		}
		inputFolder = new File(args[0]);
		if(!inputFolder.exists()){
			RuntimeException e = new RuntimeException("Invalid argument! Input folder path not exists!");
			throw e;	
		}
		if(!inputFolder.isDirectory()){
			RuntimeException e = new RuntimeException("Invalid argument! Input path should be folder type!");
			throw e;
		}
		// Only existence is tested here, so any of the three names may be either a file or a
		// folder.
		if(!(new File(inputFolder.getAbsolutePath()+"/META-INF").exists() && new File(inputFolder.getAbsolutePath()+"/mimetype").exists() && new File(inputFolder.getAbsolutePath()+"/OEBPS").exists())){
			RuntimeException e = new RuntimeException("Invalid epub folder structure! Input folder should contains '/META-INF', '/OEBPS', '/mimetype'");
			throw e;
		}
		
		process();
	}
	
	private static void process() throws IOException{
		updateOPF(inputFolder);
		updateCSS(inputFolder,filetoSplitXML);
		splitFM(inputFolder, fileToSplit, filetoSplitXML);
	}
	
	
	private static void updateOPF(File inputFolder) throws IOException{
		containerXMLFile = new File(inputFolder.getAbsolutePath()+"/META-INF/container.xml");
		if(containerXMLFile.exists()){
			FileInputStream containerXMLFileStream = new FileInputStream(containerXMLFile);
			containerXML = Jsoup.parse(containerXMLFileStream, "utf-8", "", Parser.xmlParser());
			containerXMLFileStream.close();
			
			// encryption.xml is not removed now but when the JVM exits, which is after the later
			// steps have run.
			if(new File(inputFolder.getAbsolutePath()+"/META-INF/encryption.xml").exists()){
				new File(inputFolder.getAbsolutePath()+"/META-INF/encryption.xml").deleteOnExit();
			}
			// Only the first rootfile is used. Its full-path is relative to the input folder, for
			// example "OEBPS/content.opf".
			if(containerXML.select("rootfile[full-path]").size()!=0){
				opfFile = new File(inputFolder.getAbsolutePath()+"/"+containerXML.select("rootfile[full-path]").get(0).attr("full-path"));
				requireInsideFolder(inputFolder, opfFile);
				FileInputStream opfFileStream = new FileInputStream(opfFile);
				opfXML = Jsoup.parse(opfFileStream, "UTF-8", "", Parser.xmlParser());
				opfFileStream.close();
				
                // jsoup appends "epub-2" as text after the existing content of each dc:title, with
                // no space, so "My Book" becomes "My Bookepub-2".
                Elements metadatas = opfXML.select("metadata *");
                for (Element metadata : metadatas) {
                    if (metadata.tagName().equals("dc:title")) {
                        metadata.append("epub-2");
                    }
                }

				// The first itemref of the first spine is taken as the front matter. An OPF with
				// no spine or an empty spine makes get(0) throw IndexOutOfBoundsException.
				org.jsoup.nodes.Element opfSpine = opfXML.select("package spine").get(0);
				Elements opfItemrefs = opfSpine.getElementsByTag("itemref");
				org.jsoup.nodes.Element frontMatterItemref = opfItemrefs.get(0);
				String idrefValue = frontMatterItemref.attr("idref");//get the first item id
				
				Elements opfManifest = opfXML.select("package manifest");
				org.jsoup.nodes.Element manifest = opfManifest.get(0);
                // The id is escaped so that ids with dots or other CSS-special characters still
                // select correctly. If no manifest item has that id, get(0) throws.
                org.jsoup.nodes.Element frontMatterItem = manifest.select("item#" + Selector.escapeCssIdentifier(idrefValue)).get(0);

				// The href is relative to the OPF's folder. For example, OEBPS/content.opf with
				// href "Text/fm.xhtml" gives OEBPS/Text/fm.xhtml.
				fileToSplit = new File(opfFile.getParent()+"/"+frontMatterItem.attr("href"));
				requireInsideFolder(inputFolder, fileToSplit);
				if(fileToSplit.exists()){
					FileInputStream filetoSplitStream = new FileInputStream(fileToSplit);
					filetoSplitXML = Jsoup.parse(filetoSplitStream, "UTF-8", "", Parser.xmlParser());
					filetoSplitStream.close();
					
					// Both CIP and TP-title must be present to split; the TOC block is optional.
					if(!(filetoSplitXML.select(".CIP").size()==0 || filetoSplitXML.select(".TP-title").size()==0)){
						
						// Adding css in manifest
						if(new File(inputFolder+"/"+"OEBPS"+"/"+"css").exists()){
							manifest.append("<item id=\"Frontmatter.css\" href=\"css/Frontmatter.css\" media-type=\"text/css\" />");
						}else{
							manifest.append("<item id=\"Frontmatter.css\" href=\"Frontmatter.css\" media-type=\"text/css\" />");
						}
						// Adding toc in manifest
						if (filetoSplitXML.select(".TOC-chapter-head").size() != 0) {
							org.jsoup.nodes.Element tocElement = manifest.prepend(frontMatterItem.toString()).child(0);
                            tocElement.attr("id", tocElement.attr("id") + "-C");

                            // Keeps any folder part: "Text/fm.xhtml" becomes "Text/TOC.xhtml", while
                            // "fm.html" becomes "TOC.html". An href not ending in html is left
                            // unchanged.
                            tocElement.attr("href", tocElement.attr("href").replaceAll("^(.*/)?[^/]*?(\\.[x]*?html)$", "$1TOC$2"));
                            // The spine entry is a copy of the original itemref, retargeted to the
                            // new item's id.
                            org.jsoup.nodes.Element tocSpineElement = opfSpine.prepend(frontMatterItemref.toString()).child(0);
                            tocSpineElement.attr("idref", tocElement.attr("id"));
                        }
						
						// Adding copyright in manifest
						if (filetoSplitXML.select(".CIP").size() != 0) {
							org.jsoup.nodes.Element CopyElement = manifest.prepend(frontMatterItem.toString()).child(0);
                            CopyElement.attr("id", CopyElement.attr("id") + "-B");

                            CopyElement.attr("href", CopyElement.attr("href").replaceAll("^(.*/)?[^/]*?(\\.[x]*?html)$", "$1Copyright$2"));
                            org.jsoup.nodes.Element CopySpineElement = opfSpine.prepend(frontMatterItemref.toString()).child(0);
                            CopySpineElement.attr("idref", CopyElement.attr("id"));
                        }
						// Adding cover in manifest
						if (filetoSplitXML.select(".TP-title").size() != 0) {
							org.jsoup.nodes.Element CoverElement = manifest.prepend(frontMatterItem.toString()).child(0);
                            CoverElement.attr("id", CoverElement.attr("id") + "-A");

                            CoverElement.attr("href", CoverElement.attr("href").replaceAll("^(.*/)?[^/]*?(\\.[x]*?html)$", "$1Cover$2"));
                            org.jsoup.nodes.Element CoverSpineElement = opfSpine.prepend(frontMatterItemref.toString()).child(0);
                            CoverSpineElement.attr("idref", CoverElement.attr("id"));
                        }
						
                        // Delete the default added elements
                        frontMatterItem.remove();
                        frontMatterItemref.remove();

						BufferedWriter br = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(opfFile), "UTF-8"));
						// Only the package element is written, after a fixed XML declaration, so
						// anything else in the parsed document outside package is not kept.
						br.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"+opfXML.select("package"));
						br.close();
					}else{
						RuntimeException e = new RuntimeException("The frontmatter content cannot be splited!\r"
								+ "Details: One or more required paragraph styles are missing (or) not applied to the frontmatter contents!\n"
								+ "The script needed following styles to be applied,\n"
								+ "\t1. 'TP title' for book title.(Become the Cover file)\n"
								+ "\t2. 'CIP' for copyright content.(Become the Copyright file)\n"
								+ "\t3. 'TOC chapter head' for TOC items.(Become the TOC file) and it's optional");
						throw e;
					}

				}else{
					System.out.println(fileToSplit.getAbsolutePath());
					RuntimeException e = new RuntimeException("Invalid epub member file structure! the frontmater html file not exists.");
					throw e;	
				}
			}else{
				RuntimeException e = new RuntimeException("Invalid epub member file structure! \"/META-INF/container.xml\"'s opf path not defined.");
				throw e;
			}
		}else{
			RuntimeException e = new RuntimeException("Invalid epub file structure! Input folder should contains '/META-INF/container.xml'.");
			throw e;
		}
	}

	/**
	 * Canonical paths resolve ".." segments and symbolic links before the comparison. The trailing
	 * separator stops a sibling such as "/books2/x" from passing for the base "/books".
	 */
	private static void requireInsideFolder(File folder, File file) throws IOException {
		String basePath = folder.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			RuntimeException e = new RuntimeException("Invalid epub member file structure! \"" + file.getPath() + "\" is outside the input folder.");
			throw e;
		}
	}

	private static void splitFM(File inputFolder, File fileToSplit, Document filetoSplitXML) throws IOException {
		// frontmatter only
		if (!(filetoSplitXML.select(".CIP").size() == 0 || filetoSplitXML.select(".TP-title").size() == 0)) {
			// Point the stylesheet links in <head> at Frontmatter.css, where updateCSS wrote it,
			// relative to the front-matter file's folder
			File cssFolder = new File(inputFolder+"/"+"OEBPS"+"/"+"css");
			// The href is relative to the front-matter file's own folder. For example,
			// OEBPS/Text/fm.xhtml with an OEBPS/css folder gives "../css/Frontmatter.css".
			String cssHref = fileToSplit.getCanonicalFile().getParentFile().toPath().relativize(new File(cssFolder.exists() ? cssFolder : new File(inputFolder+"/"+"OEBPS"), "Frontmatter.css").getCanonicalFile().toPath()).toString().replace(File.separatorChar, '/');
			// Every link in head gets this same href.
			filetoSplitXML.head().getElementsByTag("link").attr("href", cssHref);
			org.jsoup.nodes.Element body = filetoSplitXML.body();
			// For files not ending in .xhtml, the attributes of the body's first child are copied
			// onto body itself, and addAll overwrites any with the same name.
			if (!fileToSplit.getName().endsWith(".xhtml")) {
				body.attributes().addAll(body.child(0).attributes());
			}

			org.jsoup.nodes.Element TOCDIV = null;
			if (filetoSplitXML.select(".TOC-chapter-head").size() != 0) {
                // parents().first() is the direct parent of the first match, so the whole block
                // around it is kept. The clone is needed because clearing the body below would
                // detach the original.
                TOCDIV = body.getElementsByClass("TOC-chapter-head").parents().first().clone();
            }
			org.jsoup.nodes.Element CIPDIV = body.getElementsByClass("CIP").parents().first().clone();
			org.jsoup.nodes.Element TITLEDIV = body.getElementsByClass("TP-title").parents().first().clone();

			BufferedWriter Buffwriter = null;
			if (filetoSplitXML.select(".TOC-chapter-head").size() != 0) {
                body.children().remove();
                body.appendChild(TOCDIV);
                // This prints the number of dot-separated parts in the name, for example 2 for
                // "fm.xhtml".
                System.out.println(fileToSplit.getName().split("\\.").length);
                // The new file takes the last extension and sits in the same folder, so "fm.xhtml"
                // gives "TOC.xhtml". This matches the href updateOPF gave the new manifest item.
                Buffwriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileToSplit.getParent() + "/" + "TOC." + fileToSplit.getName().split("\\.")[fileToSplit.getName().split("\\.").length - 1]), "UTF-8"));
                Buffwriter.write(filetoSplitXML.html());
                Buffwriter.newLine();
                Buffwriter.close();
            }

			// Each write serializes the whole document with only the chosen block in the body, so
			// head, with its updated link, is repeated in every new file.
			body.children().remove();
			body.appendChild(CIPDIV);
			Buffwriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileToSplit.getParent() + "/" + "Copyright." + fileToSplit.getName().split("\\.")[fileToSplit.getName().split("\\.").length - 1]), "UTF-8"));
			Buffwriter.write(filetoSplitXML.html());
			Buffwriter.newLine();
			Buffwriter.close();

			body.children().remove();
			body.appendChild(TITLEDIV);

			
			Buffwriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileToSplit.getParent() + "/" + "Cover." + fileToSplit.getName().split("\\.")[fileToSplit.getName().split("\\.").length - 1]), "UTF-8"));
			Buffwriter.write(filetoSplitXML.html());
			Buffwriter.newLine();
			Buffwriter.close();
		}
		// This sits outside the condition, so the original front-matter file is deleted at JVM
		// exit whether or not the split branch ran.
		fileToSplit.getAbsoluteFile().deleteOnExit();
	}
}
