/*
 * Runs one of three library jobs, picked by the first argument. extract converts a JSON file to
 * XLIFF with JSONFilter. merge writes the translated JSON from a saved XLIFF with JSONMerger.
 * preview writes an HTML preview with JSONHtmlPreviewAligner. Any other first argument prints the
 * usage and exits with status 1.
 */
import java.io.File;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.brarimex.filters3.json.filter2.JSONFilter;
import org.brarimex.filters3.json.htmlpreview.JSONHtmlPreviewAligner;
import org.brarimex.filters3.json.merge.JSONMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * Does the host application's part for the library:
 *   extract FILE.json [settings.properties]      writes FILE.json.xlf
 *   merge FILE.xlf OUT.json                      writes the translated JSON
 *   preview FILE.xlf OUT.json OUT.html URL-PREFIX writes the HTML preview
 */
public class JsonExample {

    public static void main(String[] args) throws Exception {
        // With no arguments the switch sees the empty string and takes the default case.
        switch (args.length > 0 ? args[0] : "") {
        case "extract":
            JSONFilter filter = new JSONFilter();
            // A properties file named in args[2] supplies the filter settings; without one an
            // empty configuration is set.
            filter.setConfiguration(args.length > 2 ? new PropertiesConfiguration(args[2]) : new PropertiesConfiguration());
            // The source locale is fixed to en-US for every extraction.
            filter.setSourceLocale(new Locale("en-US"));
            filter.convert(args[1]);
            break;
        case "merge":
            new JSONMerger().align(new XliffDocument(new File(args[1])), new File(args[2]));
            break;
        case "preview":
            // The callback builds each segment's link by appending its ordinal number to the
            // prefix in args[4]; for example, prefix s/ and segment 3 give s/3.
            new JSONHtmlPreviewAligner(new XliffDocument(new File(args[1])),
                    segment -> args[4] + segment.getSegmentOrdinalNumber())
                    .createHtmlPreview(new File(args[2]), new File(args[3]));
            break;
        default:
            System.err.println("Usage: extract FILE.json [settings.properties] | merge FILE.xlf OUT.json"
                    + " | preview FILE.xlf OUT.json OUT.html URL-PREFIX");
            // Status 1 tells the caller the arguments were not understood.
            System.exit(1);
        }
    }
}
