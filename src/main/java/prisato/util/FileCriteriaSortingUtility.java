package prisato.util;

import flux.file.FileActionException;
import flux.file.FileCriteria;
import flux.file.FtpHost;
import flux.file.Host;
import flux.file.LocalHost;
import flux.file.UncHost;

import prisato.dev.file.FileCriteriaDev;
import prisato.variables.file.AbstractFileCriteria;
import prisato.variables.file.File_Crit_Pr;
import prisato.variables.file.File_Criteria;
import prisato.variables.file.Ftp_Host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FileCriteriaSortingUtility
{
	 public static synchronized void sortMatchingCriteriaPairsSourceFirst (List filePairList) throws FileActionException
	 {
		FileCriteria source;
		Host currentHost;
		Host nextHost;
		File_Crit_Pr nextCriteria;
		FileCriteria nextSourceCriteria;

		//we now have to sort for the sources, then the targets
		for (int i = 0; i < filePairList.size(); i++)
		{
			//get the host for this correlation
			source = ((File_Crit_Pr)filePairList.get(i)).getSource();
			currentHost = source.getHost();

			//we only care about sorting ftp
			if ( currentHost instanceof FtpHost )
			{
				//for each ftp host, get another of the same
				for (int j = (i+1); j < filePairList.size(); j++)
				{
					nextCriteria = (File_Crit_Pr)filePairList.get(j);
					nextSourceCriteria = nextCriteria.getSource();
					nextHost = nextSourceCriteria.getHost();

					//do they match?
					if ( compareHosts(currentHost, nextHost) )
					{
						//move it right after the current element
						filePairList.add (i+1, filePairList.remove(j) );

						//get the ftpClient
						try
						{
							((Ftp_Host)nextHost).setFtpClient(((Ftp_Host)currentHost).getFtpClient());
							((AbstractFileCriteria)source).setNextHostSame( true );
						}
						catch (FileActionException e)
						{
							//cant get an ftp client for some reason on this one
						}
					}
				}
			}
		}

		//now for the targets
		for (int i = 0; i < filePairList.size(); i++)
		{
			//get the host for this correlation
			FileCriteria target = ((File_Crit_Pr)filePairList.get(i)).getTarget();
			currentHost = target.getHost();

			//we only care about sorting ftp
			if ( currentHost instanceof FtpHost )
			{
				//for each ftp host, get another of the same
				for (int j = (i+1); j < filePairList.size(); j++)
				{
					nextCriteria = (File_Crit_Pr)filePairList.get(j);
					FileCriteria nextTargetCriteria = nextCriteria.getTarget();
					nextHost = nextTargetCriteria.getHost();

					//do they match?
					if ( compareHosts(currentHost, nextHost) )
					{
						//check the source host against the current element

						//do they match?
						if ( compareHosts(((File_Crit_Pr)filePairList.get(i)).getSource().getHost(), ((File_Crit_Pr)filePairList.get(j)).getSource().getHost() ) )
						{
							//move it right after the current element
							filePairList.add (i+1, filePairList.remove(j) );

							//get the ftpClient
							try
							{
								((Ftp_Host)nextHost).setFtpClient(((Ftp_Host)currentHost).getFtpClient());
								((AbstractFileCriteria)target).setNextHostSame( true );
							}
							catch (FileActionException e)
							{
								//cant get an ftp client for some reason on this one
							}
						}
						//if they don't match
						else
						{
							//only get the ftp client if the next element isnt the same
							if ( !((AbstractFileCriteria)((FileCriteriaDev)((File_Crit_Pr)filePairList.get(i)).getSource())).isNextHostSame() )
							{
								filePairList.add (i+1, filePairList.remove(j) );

								//get the ftpClient
								try
								{
									((Ftp_Host)nextHost).setFtpClient(((Ftp_Host)currentHost).getFtpClient());
									((AbstractFileCriteria)target).setNextHostSame( true );
								}
								catch (FileActionException e)
								{
									//cant get an ftp client for some reason on this one
								}
							}
						}
					}
				}
			}
		}
	}

	public static synchronized boolean compareHosts (Host currentHost, Host nextHost)
	{
		//currentHost and nextHost are the same kind of host
		if (currentHost instanceof FtpHost && nextHost instanceof FtpHost)
		{
			FtpHost currentFtpHost = (FtpHost)currentHost;
			FtpHost nextFtpHost = (FtpHost)nextHost;

			//determine if they are the same
			if ( currentFtpHost.getName().equals(nextFtpHost.getName()) &&
				 currentFtpHost.getUsername().equals(nextFtpHost.getUsername()) &&
				 currentFtpHost.getPassword().equals(nextFtpHost.getPassword()) &&
				 currentFtpHost.getPort() == nextFtpHost.getPort() )
			{
				return true;
			}
		}
		else if (currentHost instanceof LocalHost && nextHost instanceof LocalHost)
		{
			return true;
		}
		else if (currentHost instanceof UncHost && nextHost instanceof UncHost)
		{
			return true;
		}

		return false;
	}

	public static List sortSingleMatchingCriterias (Set fileCriterias)
	{
		//copy the set into a list so it can be reordered
		List criterias = new ArrayList ();
		Iterator criteriaIter = fileCriterias.iterator();
		while (criteriaIter.hasNext())
		{
			criterias.add(criteriaIter.next());
		}

		FileCriteria source;
		Host currentHost;
		Host nextHost;
		File_Criteria nextSourceCriteria;

		//we now have to sort for the sources
		for (int i = 0; i < criterias.size(); i++)
		{
			//get the host for this correlation
			source = (AbstractFileCriteria)criterias.get(i);
			currentHost = source.getHost();

			//we only care about sorting ftp
			if ( currentHost instanceof FtpHost )
			{
				//for each ftp host, get an host of the same
				for (int j = (i+1); j < criterias.size(); j++)
				{
					nextSourceCriteria = (File_Criteria)criterias.get(j);
					nextHost = nextSourceCriteria.getHost();

					//do they match?
					if ( compareHosts(currentHost, nextHost) )
					{
						//move it right after the current element
						criterias.add (i+1, criterias.remove(j) );

						//get the ftpClient
						try
						{
							((Ftp_Host)nextHost).setFtpClient(((Ftp_Host)currentHost).getFtpClient());
							((AbstractFileCriteria)source).setNextHostSame( true );
						}
						catch (FileActionException e)
						{
							//cant get an ftp client for some reason on this one
						}
					}
				}
			}
		}

		return criterias;
	}
}
