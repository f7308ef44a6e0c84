/*
 * Parses command-line arguments into a host, a get request and a set request. It checks how many
 * values follow each flag and checks single names against the alias map passed in. The constructor
 * parses at once: readStartOptions walks the array and hands each flag to a reader that returns
 * the index of its last value. A return of -1 stops parsing with the valid flag left false.
 * checkMandatoryStartOptions must then be called to combine that flag with the presence checks,
 * and the getters return null for any option not given.
 */
package ext.cmg.tools.ffs.jmxclient;

import java.util.Map;

public class CliOptions {
	private String mHostOption = null;
	private String[] mSetOptions = null;
	private String[] mGetOptions = null;
	/**
	 * True only when every argument was consumed without an error; checkMandatoryStartOptions
	 * starts from this value.
	 */
	private boolean mStartOptionsValid = false;
	private Map<String, MBeanAttributeAlias> mAliases;
	
	public CliOptions(Map<String, MBeanAttributeAlias> iAliases, String[] iArgs) {
		mAliases = iAliases;
		readStartOptions(iArgs);
	}
	
	/** get commands */
	public String getHostOption() {
		return mHostOption;
	}
	public String[] getSetOptions() {
		return mSetOptions;
	}
	public String[] getGetOptions() {
		return mGetOptions;
	}
	
	/** check start options */
	public boolean checkMandatoryStartOptions() {
		// Both checks run even after a parse failure, so each missing option is reported on its
		// own line.
		boolean response = mStartOptionsValid;
			
		if (mHostOption == null) {
			System.out.println("ERROR: host option must be defined\n");
			response = false;
		}
		if (mGetOptions == null && mSetOptions == null) {
			response = false;
			System.out.println("ERROR: Eiter get or set option must be defined\n");
		} 
		
		return response;
	}
	
	/** print to screen */
	public static void printUsage() {
		StringBuilder sb = new StringBuilder();
		sb.append("\nUSAGE:");
		sb.append("\n    java -jar jmxclient.jar -help -host -set -get");
		sb.append("\n\nOPTIONS:");
		sb.append("\n    -host [IP|hostname:port]                       Mandatory. Defines the connection to the JMX server.");
		sb.append("\n    -get [MBean|ALL|alias] [Attribute]             Either -get or -set must be used. Returns the value of the MBean. ");
		sb.append("\n    -set  [MBean|alias] [Attribute] [NewValue]     Either -set or -set must be used. Set the value for the MBean.");
		sb.append("\n\nSUPPORTED ALIAS:");
		sb.append("\n    Aliases are used at a complement to the MBean name. Once an alias is used no attributes should be defined");
		sb.append("\n    TPS    \tFor updating the throughput (Transactions Per Second).");
		
		System.out.println(sb.toString());
	}
	
	/** read start command */
	private void readStartOptions(String[] iArgs) {
		// Each reader returns the index of its option's last value, so the loop's i++ moves on to
		// the next flag. For -host h:9999 -get TPS, -host returns 1, -get starts at 2 and returns
		// 3, and the loop ends at 4.
		for (int i=0; i<iArgs.length; i++) {
			String option = iArgs[i];
			
			if (option.equals("-host")) {
				i = readHostOptions(iArgs, i);
				if (i == -1) {
					System.out.println("ERROR: Invalid -host argument\n");
					return;
				}
			} 
			else if (option.equals("-get")) {
				i = readGetOptions(iArgs, i);
				if (i == -1) {
					System.out.println("ERROR: Invalid -get argument\n");
					return;
				}
			}
			else if (option.equals("-set")) {
				i = readSetOptions(iArgs, i);
				if (i == -1) {
					System.out.println("ERROR: Invalid -set argument\n");
					return;
				}
			}
			else {
				System.out.println("ERROR: Unknown option "+option+"\n");
				return;
			}
		}
		mStartOptionsValid = true;
	}
	
	/** count option arguments: anything until next item that starts with "-" */
	private int countOptionArguments(String[] iArgs, int i) {
		int arguments = 0;
        for (int j=i; j<iArgs.length; j++) {
            String argument = iArgs[j];
            if (argument.startsWith("-")) {
                break;
            } 
            arguments++;
        }
    	return arguments;
    }
	
	private int readGetOptions(String[] iArgs, int i) {
		// Step past the flag itself so i points at its first value.
		i++;			
		int arguments = countOptionArguments(iArgs, i);
		if (arguments == 2) {
		    mGetOptions = new String[2];
			mGetOptions[0] = iArgs[i++];
			mGetOptions[1] = iArgs[i];
		}
		else if (arguments == 1 && (iArgs[i].equals("ALL") || mAliases.containsKey(iArgs[i]))) {
			mGetOptions = new String[1];
			mGetOptions[0] = iArgs[i];
		}
		else {
			i = -1;
		}
		return i;
	}


	
	private int readHostOptions(String[] iArgs, int i) {
		i++;
		int arguments = countOptionArguments(iArgs, i);
		// Exactly one value is allowed; a later -host replaces an earlier one.
		if (arguments == 1) {
		    mHostOption = iArgs[i];
		}
		else i = -1;
		
		return i;
	}
	
	private int readSetOptions(String[] iArgs, int i) {
		i++;
		int arguments = countOptionArguments(iArgs, i);
		if (arguments == 3) {
		    mSetOptions = new String[3];
			mSetOptions[0] = iArgs[i++];
			mSetOptions[1] = iArgs[i++];
			mSetOptions[2] = iArgs[i];
		}
		else if (arguments == 2 && mAliases.containsKey(iArgs[i])) {
			mSetOptions = new String[2];
			mSetOptions[0] = iArgs[i++];
			mSetOptions[1] = iArgs[i];
		}
		else {
			i = -1;		
		}
		return i;
	}

}
