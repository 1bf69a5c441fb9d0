/*
 * Command-line checker that reads JSON files and reports syntax errors on stderr. main2 parses the
 * options and expands the input list by extension. It then passes each file to validateFile, which
 * reads the file using the encoding CharsetPrinter guesses and hands the text to validateContent.
 * Both methods return null when there is no error and a message otherwise. main only turns main2's
 * result into the process exit code.
 */
package org.brarimex.filters3.json;

import com.org.json.JSONArray;
import com.org.json.JSONException;
import com.org.json.JSONObject;
import com.org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.encoding.CharsetPrinter;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class ValidateJSON {
	public static final String[] SUPPORTED_EXTENSIONS;
	/**
	 * The byte-order mark as a single char. It can remain at the start of decoded text, where it
	 * would fail the '{' / '[' test in validateContent.
	 */
	private static final String BOM = "\uFEFF";

	static {
		SUPPORTED_EXTENSIONS = new String[] { "json" };
	}

	public static void main( final String[] argv ) {
		System.exit( main2( argv ) );
	}

	/**
	 * Returns 0 when the run completes. Returns 1 for help, an unknown option, no input files or
	 * any exception, and 2 when a UserAbortException is thrown. Syntax errors found in files are
	 * printed but do not change the result.
	 */
	public static int main2( final String[] argv ) {
		String extension = SUPPORTED_EXTENSIONS[0];

		// Walk command line
		try {
			final Arguments getopt = new Arguments();
			getopt.setUsage( new String[] { "Usage: ValidateJSON file.json [files...]", "",
					"Validates syntax of JSON files. Errors are logged to stderr.", "", "Options:",
					"\t-x extension: process files with extension ext, e.g. 'json'. Default=" + extension + ".",
					"\t-h: show this help.", "" } );
			getopt.parseArgumentTokens( argv, new char[] { 'x' } );

			int c;
			// getArguments yields one option letter per call and -1 once all options are consumed.
			// Both -h and an unknown letter print usage and return 1 at once.
			while( ( c = getopt.getArguments() ) != -1 )
				switch( c ) {
				// Extension to process
				case 'x':
					extension = getopt.getStringParameter();
					break;

				// Help or unrecognized option
				default:
					if( c != 'h' ) {
						System.err.println( "Unrecognized option -" + (char) c + ".\n" );
					}
					getopt.printUsage();
					return 1;
				}

			// Check arguments
			List<String> fileNames = getopt.getAllFiles();
			// The given names go through DirectoryUtils.enumerateFiles with the single chosen
			// extension, json unless -x overrides it. An empty result is treated as a usage error.
			fileNames = DirectoryUtils.enumerateFiles( fileNames, new String[] { extension } );
			if( fileNames.size() == 0 ) {
				System.err.println( "No input files found.\n" );
				getopt.printUsage();
				return 1;
			}

			System.err.println( "Validating " + fileNames.size() + " file" + ( fileNames.size() == 1 ? "" : "s" )
					+ "." );
			final ValidateJSON validator = new ValidateJSON();
			for( final String fileName : fileNames ) {
				final String error = validator.validateFile( fileName );
				// isNotBlank treats both null and an empty message as success, so only real
				// messages are printed.
				if( StringUtils.isNotBlank( error ) ) {
					System.err.println( "JSON error in `" + fileName + "': " + error );
				}
			}
		} catch( final UserAbortException ex ) {
			System.err.println( "Aborted" );
			return 2;
		} catch( final Throwable ex ) {
			ex.printStackTrace();
			return 1;
		}
		return 0;
	}

	public String validateFile( final String fileName ) {
		// A path that does not exist returns null, which main2 treats as nothing to report.
		if( !new File( fileName ).exists() ) {
			return null;
		}
		String content = null;
		try {
			// A read failure becomes a message rather than an exception, so one unreadable file
			// does not stop the loop in main2.
			final String encoding = new CharsetPrinter().guessEncoding( new File( fileName ) );
			content = FileUtils.readFileToString( new File( fileName ), encoding );
		} catch( final IOException ex ) {
			return "cannot read file: " + ex.getMessage();
		}
		return validateContent( content );
	}

	public String validateContent( String content ) {
		if( StringUtils.isEmpty( content ) ) {
			return "JSON content is empty";
		}
		// Strip a leading BOM
		if( content.startsWith( BOM ) ) {
			content = content.substring( 1 );
		}
		try {
			// The parser is chosen by the first character alone, with no whitespace skipped. {}
			// parses as an object and [1] as an array, but " {}" with a leading space falls
			// through to the 'does not begin' message.
			if( StringUtils.startsWith( content, "{" ) ) {
				final JSONTokener tokener = new JSONTokener( content );
				new JSONObject( tokener, true );
				return null;
			}
			if( StringUtils.startsWith( content, "[" ) ) {
				final JSONTokener tokener = new JSONTokener( content );
				new JSONArray( tokener, true );
				return null;
			}
			return "JSON content does not begin with '{' or '['.";
		} catch( final JSONException ex ) {
			// Parser errors return the parser's own message, and any other Throwable gets an
			// 'unexpected error:' prefix, so parse failures come back as text instead of being
			// thrown.
			return ex.getMessage();
		} catch( final Throwable ex ) {
			return "unexpected error: " + ex.getMessage();
		}
	}
}
