/*
 * Fills an HTML page template from the app's assets with a rendered Markdown document. On first
 * use, renderTemplate calls loadMetadata, which splits the document into title, head and content
 * sections with HtmlDocument and renders the content with flexmark. When neither a title nor a
 * head section was given, loadMetadata builds both from YAML front matter. The results are cached
 * in fields, so later calls reuse them and ignore their content argument. In each template line,
 * the first {{ name }} placeholder is then replaced.
 */
package unnamed;

import com.vladsch.flexmark.ast.Document;
import com.vladsch.flexmark.ext.anchorlink.AnchorLinkExtension;
import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.ext.definition.DefinitionExtension;
import com.vladsch.flexmark.ext.footnotes.FootnoteExtension;
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughExtension;
import com.vladsch.flexmark.ext.gfm.tasklist.TaskListExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.ext.typographic.TypographicExtension;
import com.vladsch.flexmark.ext.wikilink.WikiLinkExtension;
import com.vladsch.flexmark.ext.yaml.front.matter.AbstractYamlFrontMatterVisitor;
import com.vladsch.flexmark.ext.yaml.front.matter.YamlFrontMatterExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.superscript.SuperscriptExtension;
import com.vladsch.flexmark.util.options.MutableDataSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

public class PageTemplateLoader
{
    /**
     * While content is null, renderTemplate knows the document has not been processed yet.
     */
    private String title = null;
    private String head = null;
    private String content = null;

    private void loadMetadata(WriterApplication app, String content)
    {
        // Separate title, head and content of the document, then render
        // the content to HTML.
        HtmlDocument doc = new HtmlDocument(app);
        doc.build(content);
        String markdown = doc.getSection("content");
        this.title = doc.getSection("title");
        this.head = doc.getSection("head");

        MutableDataSet options = new MutableDataSet();
        // The extension list decides which Markdown constructs are understood. The YAML front
        // matter extension is what lets the visitor below find metadata.
        options.set(Parser.EXTENSIONS, Arrays.asList(
            AnchorLinkExtension.create(),
            AutolinkExtension.create(),
            DefinitionExtension.create(),
            FootnoteExtension.create(),
            StrikethroughExtension.create(),
            SuperscriptExtension.create(),
            TablesExtension.create(),
            TaskListExtension.create(),
            TypographicExtension.create(),
            WikiLinkExtension.create(),
            YamlFrontMatterExtension.create()
        ));

        Parser parser = Parser.builder(options).build();
        HtmlRenderer renderer = HtmlRenderer.builder(options).build();
        // The parsed tree is kept because the front-matter visitor walks it after rendering.
        Document document = parser.parse(markdown);
        this.content = renderer.render(document);

        // Without a given title and head, build them from the document's metadata
        if (this.title.length() == 0 && this.head.length() == 0) {
            // Front matter is read only when both title and head are empty; if either was
            // supplied, the metadata is ignored.
            AbstractYamlFrontMatterVisitor frontMatterVisitor = new AbstractYamlFrontMatterVisitor();
            frontMatterVisitor.visit(document);
            Map<String, List<String>> metaData = frontMatterVisitor.getData();
            List<String> quotesLanguage = metaData.get("quoteslanguage");
            String language;

            // quoteslanguage picks the typography rules for the title and meta values. It counts
            // only when it has exactly one non-empty value; otherwise english applies.
            if (quotesLanguage != null && quotesLanguage.size() == 1 && quotesLanguage.get(0).length() > 0) {
                language = quotesLanguage.get(0);
            } else {
                language = "english";
            }

            for (Map.Entry<String, List<String>> entry : metaData.entrySet()) {
                String key = entry.getKey();
                List<String> values = entry.getValue();
                // Keys with several values or with an empty value are skipped.
                if (values != null && values.size() == 1 && values.get(0).length() > 0) {
                    String value = values.get(0);
                    switch (key) {
                        case "title":
                            this.title = "<title>" + TextHelper.applyTypography(value, language) + "</title>";
                            break;

                        case "baseheaderlevel":
                        case "quoteslanguage":
                        case "mmdfooter":
                            // ignore
                            break;

                        case "css":
                            // Each css entry appends one tab-indented stylesheet link.
                            this.head += "\t<link type=\"text/css\" rel=\"stylesheet\" href=\"" + value + "\"/>\n";
                            break;

                        case "xhtmlheader":
                            // The xhtmlheader text goes in as its own line, unchanged.
                            this.head += "\t" + value + "\n";
                            break;

                        default:
                            // Any other key becomes a meta tag; e.g. author: A gives <meta
                            // name="author" content="A"/> after typography is applied.
                            this.head += "\t<meta name=\"" + key + "\" content=\"" + TextHelper.applyTypography(value, language) + "\"/>\n";
                            break;

                    }
                }
            }
        }

        // Trimming removes the first entry's leading tab and the last newline.
        this.head = this.head.trim();
    }

    public String renderTemplate(WriterApplication app, String htmlTemplate, String content)
    {
        // Matches only placeholders with exactly one space inside each brace pair, like {{ title
        // }}; {{title}} stays as written.
        Pattern pat = Pattern.compile("\\{\\{ (\\w+) \\}\\}");
        // The document is processed only on the first call, so later calls keep the first
        // document's sections.
        if (this.content == null) {
            loadMetadata(app, content);
        }

        BufferedReader reader = null;
        StringBuilder result = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(app.getAssets().open(htmlTemplate), "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                Matcher mat = pat.matcher(line);
                if (mat.find()) {
                    String what;
                    String id = line.substring(mat.start(1), mat.end(1));
                    switch (id) {
                        case "class":
                            if (app.isNightMode()) {
                                what = "night-mode";
                            } else {
                                what = "day-mode";
                            }
                            break;

                        case "generator":
                            what = app.getString(R.string.generator);
                            break;

                        case "content":
                            what = this.content;
                            break;

                        case "head":
                            what = this.head;
                            break;

                        case "title":
                            what = this.title;
                            break;

                        default:
                            // Unknown placeholder names are replaced with nothing.
                            what = "";
                            break;
                    }

                    // An empty title removes the placeholder. If the rest of the line is only
                    // whitespace, the line and its newline are dropped; otherwise the remaining
                    // text is trimmed. E.g. "<h1>{{ title }}</h1>" becomes "<h1></h1>".
                    if (id.equals("title") && what.length() == 0) {
                        // Don't substitute an empty title; drop the placeholder and skip the line if nothing is left
                        String temp = line.subSequence(0, mat.start(0)).toString() + line.subSequence(mat.end(0), line.length()).toString();
                        temp = temp.trim();
                        if (temp.length() <= 0) {
                            continue;
                        }
                        result.append(temp);
                    } else {
                        result.append(line.subSequence(0, mat.start(0)) + what + line.subSequence(mat.end(0), line.length()));
                    }
                } else {
                    result.append(line);
                }
                result.append("\n");
            }
        } catch (IOException e) {
            // A read error discards everything built so far, so the caller gets "" rather than a
            // partial page.
            result = new StringBuilder();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // A failure to close also discards the built page.
                    result = new StringBuilder();
                }
            }
        }
        return result.toString();
    }

}
