/*
 * Builds Frontmatter.css from the first rule found for each class used in the front-matter body,
 * then removes "-override" from every CSS file in the style folder. getCSSFiles supplies the file
 * list for both passes. updateCSS uses OEBPS/css when it exists and OEBPS otherwise, the same
 * choice FilesData makes for the manifest href and the stylesheet link.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FilesDataSplitCss {

	protected static File[] getCSSFiles(File folder) {
		FilenameFilter fileNameFilter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				// A name counts only if its text from the last dot on is exactly ".css", so
				// "a.CSS" and a bare ".css" (dot at index 0) are left out. listFiles returns null
				// if the folder cannot be listed.
				if (name.lastIndexOf('.') > 0) {
					// get last index for '.' char
					int lastIndex = name.lastIndexOf('.');
					// get extension
					String extension = name.substring(lastIndex);
					// match path name extension
					if (extension.equals(".css")) {
						return true;
					}
				}
				return false;
			}
		};
		return folder.listFiles(fileNameFilter);
	}

	public static void updateCSS(File inputFolder,Document filetoSplitXML) throws IOException {
		File csspath = new File(inputFolder+"/"+"OEBPS"+"/"+"css");
		if(!csspath.exists()){
			csspath = new File(inputFolder+"/"+"OEBPS");
		}
		ArrayList<String> classNames = new ArrayList<String>();
		// Each name in the class attribute is its own entry, so "a b" gives "a" and "b".
		Elements classElements = filetoSplitXML.select("html body [class]");
		 for (Element classElement : classElements)
		 {
			 classNames.addAll(classElement.classNames());
		 }
		StringBuffer sb=new StringBuffer();
		
		// Copies the rules of the used classes to Frontmatter.css and removes
		// '-override' values from the css files
		StringBuilder cssStringBuilder=new StringBuilder();

		File[] list1 = getCSSFiles(csspath);
		// Rules are taken only from the first listed file. listFiles gives no set order, and an
		// empty list throws ArrayIndexOutOfBoundsException.
		FileInputStream fis1 = new FileInputStream(list1[0].getAbsolutePath());
		BufferedReader bufferedReader1 = new BufferedReader(new InputStreamReader(fis1,"UTF-8"));
		String cssLine = bufferedReader1.readLine(); 
		  
		while(cssLine != null){
			cssStringBuilder.append(cssLine);
			cssStringBuilder.append('\n');
		    cssLine = bufferedReader1.readLine(); 
		    }
		bufferedReader1.close();
		String cssStr = cssStringBuilder.toString();
		List<String> usedClasses=new ArrayList<>();
		for (String value : classNames) { 
			if(value!=null) {
				if(value.length()>0){
					usedClasses.add(value);
				}
			}
		}
		// The LinkedHashSet drops repeats while keeping first-seen order, so Frontmatter.css lists
		// rules in the order the classes first appear.
		usedClasses = new ArrayList<String>(new LinkedHashSet<String>(usedClasses));
		for(String usedClass : usedClasses){
			// First ".name" not followed by more of a class name, so ".CIP" does not match ".CIP-head";
			// findIndex is just past the dot.
			Matcher classMatcher = Pattern.compile("\\." + Pattern.quote(usedClass) + "(?![\\w-])").matcher(cssStr);
			int findIndex = classMatcher.find() ? classMatcher.start() + 1 : -1;
			// When a match is found, findIndex is at least 1, so this only tests whether one was
			// found.
			if(findIndex>0){
				String cssFromClass = cssStr.substring(findIndex, cssStr.length());
				// The rule runs up to the first "}" after the match. For example, "p.CIP { margin:
				// 0 }" yields ".CIP { margin: 0 }", dropping the "p". If no "}" follows, indexOf
				// gives -1 and the result is just ".".
				String ruleWithoutDot = cssFromClass.substring(0,cssFromClass.indexOf("}")+1);
					String rule = ".".concat(ruleWithoutDot);
					sb.append("\n"+rule);
					// The whole file is rewritten on each match with all rules found so far. If no
					// class matches, Frontmatter.css is not written at all.
					BufferedWriter Buffwriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(csspath +"/"+"Frontmatter.css")), "UTF-8"));
					Buffwriter.write(sb.toString());
					Buffwriter.newLine();	
					Buffwriter.close();
				}
			}
			// The folder is listed again so that a newly written Frontmatter.css is included in
			// this pass.
			File[] list2 = getCSSFiles(csspath);
			for (int i = 0; i < list2.length; i++) {
				File ToModify = list2[i];
				if(ToModify.getName().endsWith(".css")){
					FileInputStream fis = new FileInputStream(ToModify);
					StringBuilder inputStringBuilder=new StringBuilder();
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis,"UTF-8"));
						String line = bufferedReader.readLine(); 
						  
						while(line != null){
							inputStringBuilder.append(line);
							inputStringBuilder.append('\n');
						    line = bufferedReader.readLine(); 
						    }
						bufferedReader.close();
						String OriginalCssText = inputStringBuilder.toString();
						
						// Every occurrence of "-override" is removed wherever it appears, so
						// "x-override" becomes "x".
						OriginalCssText = OriginalCssText.replaceAll("-override", "");
						// Each file is written back over itself under the same name.
						File WriteCssFile = new File(csspath+"/"+ToModify.getName());
						BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(WriteCssFile), "UTF-8"));
						out.write(OriginalCssText);
						out.close();
				}
			}
	}

}
