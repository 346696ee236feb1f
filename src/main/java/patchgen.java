/**
 * Loads a platform-specific native library when the class initializes, then runs a command-line
 * driver that checks its arguments and makes one native call. `main` reads a mode (commit, recover
 * or compute), an optional -verbose flag, and comma-separated -pi and/or -rb lists of positive
 * integer patch ids. It turns these into int arrays and passes them to `kgfpmjCommit`. Every
 * validation failure ends the process with its own exit code from 40 to 45, and a load failure
 * exits with 46. A native result of 1 counts as success, and any other result becomes the exit
 * status.
 */
class patchgen
{

        /**
         * Runs once, before `main`, so a library that fails to load stops the program before any
         * argument is parsed.
         */
        static
         {
           try
             {
               String libver = patchgenver.libver;
               String osName = System.getProperty("os.name").toLowerCase();   
               System.out.format("loading the appropriate library for %s\n",osName);
               // The OS check is a case-insensitive substring test for "win" in the os.name
               // property.
               if(osName.indexOf("win") >= 0 )
                 {
                   System.loadLibrary("orapatchgensh" + libver);
                   System.out.println("orapatchgensh"+ libver+".dll loaded succesfully.\n");
                 }
               else
                 {
                   // Outside Windows the library is loaded by absolute path under ORACLE_HOME/lib,
                   // not from java.library.path.
                   String libdir = System.getenv("ORACLE_HOME")+"/lib";
                   System.load(libdir+"/libpatchgensh" + libver + ".so");
                   System.out.println("patchgensh" + libver + ".so loaded succesfully.\n" );
                 }
             }
           catch (UnsatisfiedLinkError e)
             {
               // Exit code 46 means the native library could not be linked.
               System.err.println(e);
               System.exit(46);
             }
         }

        /**
         * This is the only entry into the native library, and it returns 1 on success.
         */
        private native int kgfpmjCommit(int apatchids[], int bpatchids[], boolean verb, boolean compute);
        public static void main (String argv[])
        {
                int retVal = -1;
		patchgen ls = new patchgen();
                int pargc = argv.length;
		boolean verb = false;	
		int pargs = 0;	
	        if ( pargc == 0 )	
	        {
                	System.out.println("Error001: Please provide arguments: 1.commit 2.recover 3.compute ");
               	 	System.exit(40);
        	}
	    	// The mode is upper-cased, so "commit", "Commit" and "COMMIT" are all accepted.
	    	String mode = argv[0].toUpperCase();

		String commit = "COMMIT";
	     	String recover = "RECOVER";
	       	String compute = "COMPUTE";

		String pi = "-PI";
		String rb = "-RB";
		String vb = "-VERBOSE";

	     	if( !mode.equals(commit) && !mode.equals(recover) &&  !mode.equals(compute) )	
      	     	{
			System.out.println("Error007: Please provide arguments: 1.commit 2.recover 3.compute ");	
               		System.exit(45);	
		}	
	     	else	
      	     	{	
			// The regex splits on each comma, so "5,7" gives ["5","7"].
			String delim = "[,]";		
	   	   	// Omitted lists stay zero-length arrays, so the native call always gets two arrays.
	   	   	int rbpatchids[] = new int[0];
	    		int pipatchids[] = new int[0];
            		boolean rbpatches = false;
            		boolean pipatches = false;
			int i = 0;
			int j = 0;
			if (pargc > 1)
			{
	     			// Only the first -verbose counts, and it lowers the required argument count by
	     			// one.
	     			for (i = 1; i < pargc; i++) 
        			{
                			if (argv[i].toUpperCase().equals(vb))
					{
						verb = true;	
						pargs = 1;
						break;
					     	
					}
        			}
			}
			// For example, "commit -pi 5" has 3 arguments and passes, while "commit -verbose -pi"
			// counts as 2 and exits with 41.
			if ( (pargc - pargs) < 3 )
             	   	{
                		System.out.println("Error002: Please provide comma seperated -pi and/or -rb list as input.");
               	 		System.exit(41);
			}
	     	
	     	// Scans again from argument 1. A later -pi or -rb replaces the array built by an
	     	// earlier one.
	     	for (i = 1; i < pargc; i++) 
        	{
                	if (argv[i].toUpperCase().equals(pi)) 
	      	     	{	
                		// A flag that is last, or followed by an empty argument, is ignored.
                		if ( (i+1 < pargc) && (!argv[i+1].isEmpty()))
                		{
                        		pipatches = true;
                        		String[] pipatchid = argv[i+1].split(delim);
		        		pipatchids = new int[pipatchid.length];
                       			try 
                       			{
                        			for (j = 0; j < pipatchid.length; j++) 
                        			{
                               				// An empty piece such as the middle of "5,,7", or a
                               				// non-numeric one, throws NumberFormatException and
                               				// exits with 42. Zero or a negative id also exits with
                               				// 42.
                               				pipatchids[j] = Integer.parseInt(pipatchid[j]);
                                			if (pipatchids[j] <= 0)
                                			{
                                   				System.err.print("Error003.1: Please provide patchids as positive integers\n");
                                   				System.exit(42);
                                			}		
                        			}
				   		}
					catch( NumberFormatException nfe )
                               		{
                                		System.err.print("Error003.2: Please provide patchids as positive integers only\n");
                            	    		System.exit(42);
                               		}
                		}
            		}
	      	     	else if (argv[i].toUpperCase().equals(rb))
                	{
                       		 if ((i+1 < pargc) && (!argv[i+1].isEmpty()))
                        	{
                                	rbpatches = true;
                                	String[] rbpatchid = argv[i+1].split(delim);
                                	rbpatchids = new int[rbpatchid.length];
					try
                                 	
                                 	{	
                                         	// Parses the list the same way as -pi, but a
                                         	// non-numeric id exits with 43.
                                         	for (j = 0; j < rbpatchid.length; j++) 
                                         	{
                                         	       	rbpatchids[j] = Integer.parseInt(rbpatchid[j]);
                	                                if (rbpatchids[j] <= 0)
        	                                	{
	                	                      		System.err.print("Error004.1: Please provide patchids as positive integers\n");
					                      		System.exit(42);
                	        	                }	
                       			 	}
			        	}
					catch( NumberFormatException nfe )
	                                {       
						System.err.print("Error004.2: Please provide patchids as positive integers only\n");
                                        	System.exit(43);
					}
        	               	}
	              	}
        	}
        		 
	     	// At least one list must have been given after a flag with a non-empty value.
	     	if( rbpatches == false && pipatches == false )	
	     	{	

	     		System.err.print("Error005: COMMIT, RECOVER or COMPUTE needs atleast -pi or -rb list\n");	
             	 	System.exit(44);

		}
	     
	     	if( mode.equals(commit) )	
	     	{
			// return the appropriate error based on return results
        		retVal = ls.kgfpmjCommit(pipatchids, rbpatchids, verb, false);
	       		// Only 1 is success. Any other return value is used unchanged as the exit status.
	       		if( retVal == 1 )
	     		{
                                System.out.println("Note: Successfully committed, created .s file with apply and recover patches");
				System.exit(0);
			}
	     		else
	     		{
	    		 	System.exit(retVal);
       			}	
       		}
       		else if( mode.equals(recover) )
       		{
          		// Recover passes the -rb list first and the -pi list second, the reverse of
          		// commit.
          		retVal = ls.kgfpmjCommit(rbpatchids, pipatchids, verb, false);
			if( retVal == 1 )	
	     		{
		                System.out.println("Note: Successfully rolled back .s file");
	        		System.exit(0);
			}
         		else
         		{
				System.exit(retVal);
			}	
		}	
       		else
        	{
	  	 	// Compute uses the same argument order as commit, with the final flag set to true.
	  	 	retVal = ls.kgfpmjCommit(pipatchids, rbpatchids, verb, true);
			
			if( retVal == 1 )	
			{
		                System.out.println("Patchgen compute successful");
		                // A successful compute exits with status 1, while commit and recover exit
		                // with 0.
		                System.exit(1);
			}
        	else	
         	{
			System.exit(retVal);
		}
		}	
	     		
	}
	
     }	
	
}
