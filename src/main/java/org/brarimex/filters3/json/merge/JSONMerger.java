package org.brarimex.filters3.json.merge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.json.Messages;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffConstants;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent2;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.placeables.XliffSub;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;

public class JSONMerger {

    public static final String[] s_validTypes = { "json", "x-json" };

    private static final String ESCAPED_SOLIDUS = "escaped-solidus";

    // Stands in for a trailing backslash until cleanUpAndWrite turns it back into an escaped one
    private static final String FAKE_BACKSLASH = "\u0001";

    private static final Pattern leftAngleFakeBackSlBackSlFwdSl = Pattern.compile("<" + FAKE_BACKSLASH + "\\\\/");

    private static final Pattern fakeBackSl = Pattern.compile(FAKE_BACKSLASH);

    private Configuration configuration;

    private XliffNotificationListener listener;

    private NewCodec codec;

    private Unmerge unmerge;

    private boolean isHtmlPreview;

    public JSONMerger() {
    }

    public void align(XliffDocument document, File targetFile) throws IOException {
        unmerge = new Unmerge();
        unmerge.unmergeXliffDocument(document);
        writeAlignedDocument(document, targetFile);
    }

    private void writeAlignedDocument(XliffDocument document, File file) throws IOException {
        Map<String, String> userAttributes = document.getUserAttributes();
        boolean escapedSolidus = userAttributes.containsKey(ESCAPED_SOLIDUS)
                && Boolean.valueOf(userAttributes.get(ESCAPED_SOLIDUS));

        String targetEncoding = document.getTargetEncoding();
        codec = new NewCodec(targetEncoding);
        codec.setEscapedSolidus(escapedSolidus);

        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        try {
            String skeleton = XliffUtils.getSkeleton(document);
            if (skeleton == null) {
                writer.write("");
                return;
            }

            Matcher matcher = XliffConstants.re_skeletonPids.matcher(skeleton);
            int pos = 0;

            while (matcher.find(pos)) {
                String text = skeleton.substring(pos, matcher.start());
                writer.write(encodeSkeleton(text));

                String pid = matcher.group(1);
                XliffParagraph paragraph = document.getParagraphById(pid);
                String id = paragraph.getId();

                if (unmerge.isUpdated(id)) {
                    paragraph = unmerge.getUpdatedParagraph(id);
                }

                writeParagraph(writer, document, paragraph, id);
                pos = matcher.end();
            }

            writer.write(encodeSkeleton(skeleton.substring(pos)));
            writer.close();
        }
        finally {
            IOUtils.closeQuietly(writer);
        }

        if (!"UTF-8".equals(targetEncoding)) {
            rewriteFile(file, targetEncoding);
        }
    }

    private void rewriteFile(File file, String targetEncoding) throws IOException {
        File temp = File.createTempFile("temp", ".json", file.getParentFile());

        Charset encoding = StandardCharsets.UTF_8;
        if ("US-ASCII".equals(targetEncoding)) {
            encoding = StandardCharsets.US_ASCII;
        }
        if ("ISO-8859-1".equals(targetEncoding)) {
            encoding = StandardCharsets.ISO_8859_1;
        }
        if ("UTF-16BE".equals(targetEncoding)) {
            encoding = StandardCharsets.UTF_16BE;
        }
        if ("UTF-16LE".equals(targetEncoding)) {
            encoding = StandardCharsets.UTF_16LE;
        }

        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8);
             BufferedReader buffer = new BufferedReader(reader);
             FileWriter writer = new FileWriter(temp, encoding)) {
            // Copied whole, so that the line ends (LF or CRLF) stay as the skeleton has them.
            IOUtils.copy(buffer, writer);
        }

        Files.delete(file.toPath());
        Files.move(temp.toPath(), file.toPath());
    }

    private void writeParagraph(Writer writer, XliffDocument document, XliffParagraph paragraph, String paragraphId)
            throws IOException {
        XliffTranslatedParagraphContent2 content = paragraph.getTranslatedParagraphContentWithSubs();

        char quote = "SQ".equals(paragraph.getExtype()) ? '\'' : '"';
        writeString(writer, document, content, quote, paragraphId);
    }

    private void writeString(Writer writer, XliffDocument document, XliffTranslatedParagraphContent2 content, char quote,
            String paragraphId) throws IOException {
        StringBuffer sb = new StringBuffer();

        for (TextHolder holder : content.getTextHolderIterator()) {
            String text;

            if (holder instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable) holder;

                if (isHtmlPreview) {
                    sb.append(holder.getText());
                    continue;
                }

                if ("x-control".equals(tag.getType().getType())) {
                    sb.append(dontEncodeJSONString(holder.getText(), quote));
                    continue;
                }

                if (StringUtils.equals("ph", tag.getTagName())) {
                    for (TextHolder tagObj : tag.getTextHolderIterator()) {
                        if (tagObj instanceof XliffSub) {
                            cleanUpAndWrite(writer, sb.toString());
                            sb.setLength(0);
                            XliffSub sub = (XliffSub) tagObj;
                            String subId = sub.getSubId();
                            String subParaId = sub.getParagraphId();
                            XliffParagraph subPara = document.getParagraphById(subParaId);
                            if (subPara == null) {
                                throw new RuntimeException(
                                        String.format(Messages.getString("JSONAligner.2"),
                                                paragraphId, subId, subParaId));
                            }
                            writeParagraph(writer, document, subPara, paragraphId);
                        }
                        else {
                            sb.append(escapedJSONString(tagObj.getText(), quote));
                        }
                    }
                }
                else {
                    text = holder.getText();

                    if (StringUtils.isEmpty(text)) {
                        sb.append(tag.getDisplayText());
                    }
                    else {
                        sb.append(text);
                    }
                }
            }
            else {
                text = encodeJSONString(holder.getText(), quote);
                sb.append(text);
            }
        }

        cleanUpAndWrite(writer, sb.toString());
    }

    private void cleanUpAndWrite(Writer writer, String text) throws IOException {
        if (StringUtils.isEmpty(text)) {
            return;
        }

        String fixedEscapedTags = leftAngleFakeBackSlBackSlFwdSl.matcher(text).replaceAll("<\\\\/");
        String fixedEverything = fakeBackSl.matcher(fixedEscapedTags).replaceAll("\\\\");

        writer.write(fixedEverything);
    }

    private String encodeJSONString(String s, char quote) {
        if (StringUtils.isEmpty(s)) {
            return "";
        }

        return codec.encode(s, quote);
    }

    private String dontEncodeJSONString(String s, char quote) {
        StringBuffer result = new StringBuffer();
        int max = s.length();

        for (int i = 0; i < max; ++i) {
            char ch = s.charAt(i);
            if (ch == quote) {
                result.append('\\');
            }
            result.append(ch);
        }

        return result.toString();
    }

    private String escapedJSONString(String s, char quote) {
        StringBuffer result = new StringBuffer();
        int max = s.length();

        for (int i = 0; i < max; ++i) {
            char ch = s.charAt(i);

            if (ch == '\\') {
                if (i < max - 1) {
                    char nextCh = s.charAt(i + 1);

                    if (nextCh != '/' && nextCh != 'b' && nextCh != 'r' && nextCh != 'n' && nextCh != 't'
                            && nextCh != 'f') {
                        result.append('\\');
                    }
                }
                else {
                    result.append(FAKE_BACKSLASH);
                }
            }
            else if (ch == quote) {
                result.append('\\');
            }

            result.append(ch);
        }

        return result.toString();
    }

    private String encodeSkeleton(String s) {
        return codec.encodeSkeleton(s);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setHtmlPreview(boolean htmlPreview) {
        isHtmlPreview = htmlPreview;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public void setListener(XliffNotificationListener listener) {
        this.listener = listener;
    }
}
