/*
 * Implements FileFactory by handing out new file criteria, host descriptions, renamers, file
 * actions and file triggers. Criteria, hosts and renamers come from no-argument constructors.
 * Every action and trigger is built with the flow chart given to this factory's constructor plus
 * the caller's name, so one factory instance serves one flow chart. Each call returns a fresh
 * object, and nothing is cached between calls.
 */
package prisato.file;

import flux.EngineException;
import flux.file.FileCopyAction;
import flux.file.FileCreateAction;
import flux.file.FileCriteria;
import flux.file.FileCriteriaPair;
import flux.file.FileDeleteAction;
import flux.file.FileExistTrigger;
import flux.file.FileFactory;
import flux.file.FileModifiedTrigger;
import flux.file.FileMoveAction;
import flux.file.FileNotExistTrigger;
import flux.file.FileRenameAction;
import flux.file.ForEachDelimitedTextFileAction;
import flux.file.ForEachFileAction;
import flux.file.FtpHost;
import flux.file.FtpSslHost;
import flux.file.LocalHost;
import flux.file.NetworkHost;
import flux.file.Renamer;
import flux.file.SecureFtpHost;
import flux.file.UncHost;
import flux.file.ZipFileCriteria;

import prisato.FlowChartImpl;
import prisato.variables.file.File_Crit_Pr;
import prisato.variables.file.File_Criteria;
import prisato.variables.file.Ftp_Host;
import prisato.variables.file.Ftps_Host;
import prisato.variables.file.Glob_Renamer;
import prisato.variables.file.Local_Host;
import prisato.variables.file.Network_Host;
import prisato.variables.file.Regex_Renamer;
import prisato.variables.file.Sftp_Host;
import prisato.variables.file.Unc_Host;
import prisato.variables.file.Zip_File_Crit;

public class FileFactoryImpl implements FileFactory {

	/**
	 * Flow chart passed into each action and trigger made here; it is assigned once in the
	 * constructor and never replaced.
	 */
	private FlowChartImpl flowChart;
	/**
	 * @see FileFactory#makeFileCriteria()
	 */
	public FileCriteria makeFileCriteria() {
		return new File_Criteria();
	}

	/**
	 * @see FileFactory#makeFileCriteria(String)
	 */
	public FileCriteria makeFileCriteria(String includeFilePattern) {
		// Same as the no-argument version, except that include has already been called once with
		// the given pattern; for example, passing "*.txt" returns criteria on which
		// include("*.txt") was applied.
		FileCriteria result = new File_Criteria();
		result.include(includeFilePattern);
		return result;
	}

	/**
	 * @see FileFactory#makeFileCriteriaPair()
	 */
	public FileCriteriaPair makeFileCriteriaPair() {
		return new File_Crit_Pr();
	}

	/**
	 * @see FileFactory#makeFtpHost()
	 */
	public FtpHost makeFtpHost() {
		return new Ftp_Host();
	}

	/**
	 * @see FileFactory#makeFtpSslHost()
	 */
	public FtpSslHost makeFtpSslHost() {
		return new Ftps_Host();
	}

	/**
	 * @see FileFactory#makeLocalHost()
	 */
	public LocalHost makeLocalHost() {
		return new Local_Host();
	}

	/**
	 * @see FileFactory#makeNetworkHost()
	 */
	public NetworkHost makeNetworkHost() {
		return new Network_Host();
	}

	/**
	 * @see FileFactory#makeUncHost()
	 */
	public UncHost makeUncHost() {
		return new Unc_Host();
	}

	/**
	 * @see FileFactory#makeSecureFtpHost()
	 */
	public SecureFtpHost makeSecureFtpHost() {
		return new Sftp_Host();
	}

	/**
	 * @see FileFactory#makeZipFileCriteria()
	 */
	public ZipFileCriteria makeZipFileCriteria() {
		return new Zip_File_Crit();
	}

	/**
	 * @see FileFactory#makeGlobRenamer(String, String)
	 */
	public Renamer makeGlobRenamer(String from, String to) throws EngineException {
		// The patterns are written straight into the renamer's public fields as given. Nothing in
		// this method checks them, and the declared EngineException is never thrown from this
		// body.
		Glob_Renamer globRenamer = new Glob_Renamer();
		globRenamer.from_pattern = from;
		globRenamer.to_pattern = to;
		return globRenamer;
	}

	/**
	 * @see FileFactory#makeRegexRenamer(String, String)
	 */
	public Renamer makeRegexRenamer(String from, String to) throws EngineException {
		// Built the same way as the glob renamer; only the type that receives the two patterns
		// differs.
		Regex_Renamer regexRenamer = new Regex_Renamer();
		regexRenamer.from_pattern = from;
		regexRenamer.to_pattern = to;
		return regexRenamer;
	}

	public FileRenameAction makeFileRenameAction(String name) {
		// Rename actions are FileRenameActionImpl, a subclass of FileMoveActionImpl that adds no
		// behavior, so renaming runs the same execute code as moving.
		return new FileRenameActionImpl(this.flowChart, name);
	}
	
	
	public FileCopyAction makeFileCopyAction(String name) {
		return new FileCopyActionImpl(this.flowChart, name);
	}

	/**
	 * @see flux.file.FileFactory#makeFileCreateAction(java.lang.String)
	 */
	public FileCreateAction makeFileCreateAction(String name) {
		return new FileCreateActionImpl(this.flowChart, name);
	}

	/**
	 * @see flux.file.FileFactory#makeFileDeleteAction(java.lang.String)
	 */
	public FileDeleteAction makeFileDeleteAction(String name) {
		return new FileDeleteActionImpl(this.flowChart, name);
	}

	/**
	 * @see flux.file.FileFactory#makeForEachDelimitedTextFileAction(java.lang.String)
	 */
	public ForEachDelimitedTextFileAction makeForEachDelimitedTextFileAction(String name) {
		return new ForEachDelimitedTextFileActionImpl(this.flowChart, name);
	}

	/**
	 * @see flux.file.FileFactory#makeForEachFileAction(java.lang.String)
	 */
	public ForEachFileAction makeForEachFileAction(String name) {
		return new ForEachFileActionImpl(this.flowChart, name);
	}

	/**
	 * Each action and trigger constructor receives this.flowChart unchanged, so a factory built
	 * with a null flow chart passes that null on.
	 */
	public FileMoveAction makeFileMoveAction(String name) {
		return new FileMoveActionImpl(this.flowChart, name);
	}

	/**
	 * @see flux.file.FileFactory#makeFileExistTrigger(java.lang.String)
	 */
	public FileExistTrigger makeFileExistTrigger(String name){
		return new FileExistTriggerImpl(this.flowChart, name);
	}

	/**
	 * @see flux.file.FileFactory#makeFileNotExistTrigger(java.lang.String)
	 */
	public FileNotExistTrigger makeFileNotExistTrigger(String name) {
		return new FileNotExistTriggerImpl(this.flowChart, name);
	}

	/**
	 * @see flux.file.FileFactory#makeFileModifiedTrigger(java.lang.String)
	 */
	public FileModifiedTrigger makeFileModifiedTrigger(String name) {
		return new FileModifiedTriggerImpl(this.flowChart, name);
	}

	/**
	 * @param flowChart
	 */
	public FileFactoryImpl(FlowChartImpl flowChart) {
		super();
		// This is the only assignment to the field, so every later make call shares this flow
		// chart.
		this.flowChart = flowChart;
	}
	
}
