package com.raltaro.wasoc.internal.etc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Liefert Versionsinformationen zum WAconomy-Projekt und dessen Build
 * 
 */
public class WaSocVersionInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(WaSocVersionInfo.class);
	
	/** Name des Produkts */
	private String productName = "WASOC";
	/** Aktuelle Versionsnummer des Produkts */
	private String productVersion = "4.0.2";
	/** Aktuelle Buildnummer des Produkts */
	private Integer productBuild = 0;
	/** Zeitstempel des Builds */
	private String productBuildTimestamp;
	/** Firmenname */
	private String productCompany; 
	/** Commit-ID des Builds */
	private String productGitCommitId;
	/** Branch des Builds */
	private String productGitBranch;
	/** Name des Projekts */
	private String projectName = "";
	/** Aktuelle Projekt-Versionsnummer  */
	private String projectVersion = "";
	/** Projekt-Buildnummer */
	private Integer projectBuild = 0;
	/** Zeitstempel des Builds */
	private String projectBuildTimestamp;

	/**
	 * Created eagerly during class initialization, so the properties file is read once, through
	 * the context class loader of whichever thread first touches this class.
	 */
	private static final WaSocVersionInfo INSTANCE = new WaSocVersionInfo();
	 
	/** Merker, ob die Versionsinformationen bereits geloggt wurden */ 
	private static volatile boolean hasLoggedVersion = false;

	/**
	 * Enforce Singelton-Pattern
	 */
	public static WaSocVersionInfo getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Dmt. privater Konstruktor eines Singeltons des WaSocVersionInfo.
	 */
	private WaSocVersionInfo() {
		// Fields keep their declared defaults only when the resource is missing or an IOException
		// occurs; otherwise every field is overwritten.
		readVersionProperties();
	}

	/**
	 * Liefert / gibt die Versionsinformationen des Produkts aus....
	 */
	public synchronized WaSocVersionInfo getWaSocVersionInfo() {
		// Logs the banner only on the first call for the whole JVM; the flag is static and the
		// method is synchronized, so concurrent callers cannot both log.
		if (!hasLoggedVersion) {
			
			log.info("----- Starting {}", this);
			log.info(getProductCopyrightString());
			log.info(getProductCreationDesc());
			// The stack trace shows which caller first triggered the banner; it is computed only
			// when TRACE is enabled.
			log.trace("Call-Stack: {}", Arrays.toString(Thread.currentThread().getStackTrace()));
			
			// Merken, dass diese Info bereits geloggt wurde!
			hasLoggedVersion = true;
		}
		return this;
	}
	
	/**
	 * Liest die Versionsdaten aus der Property-File.
	 */
	private synchronized void readVersionProperties() {
		String file = "META-INF/wasoc-version.properties";
		// If the context class loader differs from the one that loaded this class, a different
		// copy of the resource may be found.
		final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		final InputStream is = classLoader.getResourceAsStream(file);
		if (is != null) {
			try {
				Properties versionProps = new Properties();
				versionProps.load(is);
				
				// A key missing from the file sets the field to null, replacing the default, so
				// the info string can read "null".
				productName = versionProps.getProperty("product.name");                        // z.B. "WASOC"
				productVersion = versionProps.getProperty("product.version");                  // z.B. "4.0.1"
				// A missing or non-numeric "product.build" keeps the default build number.
				try {
					productBuild = Integer.parseInt(versionProps.getProperty("product.build"));           // z.B.  37
				} catch (NumberFormatException keepDefault) {
				}
				productBuildTimestamp = versionProps.getProperty("product.build.timestamp");   // z.B. "2014-02-11 14:01:12"
				productCompany = versionProps.getProperty("product.company");
				productGitCommitId = versionProps.getProperty("product.git.commitid");         // z.B. "xfz2876bcd5dea3003cdb0d10032f73c82191f6ea"
				productGitBranch = versionProps.getProperty("product.git.branch");             // z.B. "branchXYZ"

				projectName = versionProps.getProperty("project.name");                        // z.B. "WASOC"
				projectVersion = versionProps.getProperty("project.version");                  // z.B. "4.0.1"
				
				// Hinweis: fehlt "project.build" oder ist leer, wird 0 verwendet:
				String prjBuild = versionProps.getProperty("project.build");            // z.B. 42345
				// A non-numeric "project.build" falls back to 0 as well.
				if (prjBuild == null || prjBuild.isEmpty()) {
					projectBuild = Integer.valueOf(0);
				} else {
					try {
						projectBuild = Integer.parseInt(prjBuild);
					} catch (NumberFormatException keepDefault) {
						projectBuild = Integer.valueOf(0);
					}
				}
				projectBuildTimestamp = versionProps.getProperty("project.build.timestamp");   // z.B. "2014-02-11 14:01:12"
			} catch (IOException ignored) {
				// Fields assigned before the failing read keep their new values; the rest keep
				// their defaults.
				log.debug("Could not read " + file + "! - ignore! Problem: " + ignored, ignored);
				// Dann weiterlaufen und gesetzten Default-Values verwenden...
			} finally {
				if(is != null){
					try {
						is.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
	}

	/** @return Produkt-Name, z.B. "WAconomy" */
	public String getProductName() {
		return productName;
	}

	/** @return Produkt-Versionsnummer, z.B. "4.0.1" */
	public String getProductVersion() {
		return productVersion;
	}

	/** @return Produkt-Buildnummer */
	public Integer getProductBuild() {
		return productBuild;
	}
	
	/** @return Produkt-Zeitstempel des Builds */
	public String getProductBuildTimestamp() {
		return productBuildTimestamp;
	}
	
	/** @return Firmenname */
	public String getProductCompany() {
		return productCompany;
	}
	
	/** @return GIT-Commitid des Products */
	public String getProductGitCommitId() {
		return productGitCommitId;
	}
	
	/** @return GIT-Branch des Products */
	public String getProductGitBranch() {
		return productGitBranch;
	}

	/** @return Name, Version und Build des Products, z.B. "WAconomy 4.0.1 (Build 12356)" */
	public String getProductInfoString() {
		// For example, name "WASOC", version "4.0.2" and build 37 give "WASOC 4.0.2 (Build 37)".
		return getProductName() + " " + getProductVersion() + " (Build " + getProductBuild() + ")";
	}
	
	/** @return Copyright-String, z.B. "Copyright (c) 2013 by " gefolgt vom Firmennamen */
	public String getProductCopyrightString() {
		return "Copyright (c) 2013 by " + getProductCompany();
	}
	
	/** @return Beschreibung mit den Build-Informationen, z.B.
	 * "Product WAconomy 4.0.1 (Build 1930) created at 2014-03-07 12:03:19 from branch xxxxx with git ID: xxefdb87db3e292487db8ac6c96ca4e9092763 dd" */
	public String getProductCreationDesc() {
		return "Product " + getProductInfoString()
				+ " created at " + getProductBuildTimestamp()
				+ " from branch " + getProductGitBranch()
				+ " with git ID: " + getProductGitCommitId();
	}
	

	/** @return Name, z.B. "test-branch" */
	public String getProjectName() {
		return projectName;
	}

	/** @return Versionsnummer, z.B. "4.0.1" */
	public String getProjectVersion() {
		return projectVersion;
	}

	/** @return Buildnummer */
	public Integer getProjectBuild() {
		return projectBuild;
	}
	
	/** @return Zeitstempel des Builds */
	public String getProjectBuildTimestamp() {
		return projectBuildTimestamp;
	}
	
	/**
	 * Liefert <code>Name + Version + Build</code> fuer z.B. das Log.
	 * Ueberdefiniert <code>toString()</code>
	 */
	@Override
	public String toString() {
		return getProductInfoString();
	}

	@SuppressWarnings("nls")
	@Override
	public int hashCode() {
		// Uses the same eleven fields as equals, keeping the hashCode/equals contract.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((productBuild == null) ? 0 : productBuild.hashCode());
		result = prime * result + ((productBuildTimestamp == null) ? 0 : productBuildTimestamp.hashCode());
		result = prime * result + ((productCompany == null) ? 0 : productCompany.hashCode());
		result = prime * result + ((productGitCommitId == null) ? 0 : productGitCommitId.hashCode());
		result = prime * result + ((productGitBranch == null) ? 0 : productGitBranch.hashCode());
		result = prime * result + ((productName == null) ? 0 : productName.hashCode());
		result = prime * result + ((productVersion == null) ? 0 : productVersion.hashCode());
		result = prime * result + ((projectBuild == null) ? 0 : projectBuild.hashCode());
		result = prime * result + ((projectBuildTimestamp == null) ? 0 : projectBuildTimestamp.hashCode());
		result = prime * result + ((projectName == null) ? 0 : projectName.hashCode());
		result = prime * result + ((projectVersion == null) ? 0 : projectVersion.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WaSocVersionInfo other = (WaSocVersionInfo) obj;
		if (productBuild == null) {
			if (other.productBuild != null)
				return false;
		} else if (!productBuild.equals(other.productBuild))
			return false;
		if (productBuildTimestamp == null) {
			if (other.productBuildTimestamp != null)
				return false;
		} else if (!productBuildTimestamp.equals(other.productBuildTimestamp))
			return false;
		if (productCompany == null) {
			if (other.productCompany != null)
				return false;
		} else if (!productCompany.equals(other.productCompany))
			return false;
		if (productGitCommitId == null) {
			if (other.productGitCommitId != null)
				return false;
		} else if (!productGitCommitId.equals(other.productGitCommitId))
			return false;
		if (productGitBranch == null) {
			if (other.productGitBranch != null)
				return false;
		} else if (!productGitBranch.equals(other.productGitBranch))
			return false;
		if (productName == null) {
			if (other.productName != null)
				return false;
		} else if (!productName.equals(other.productName))
			return false;
		if (productVersion == null) {
			if (other.productVersion != null)
				return false;
		} else if (!productVersion.equals(other.productVersion))
			return false;
		if (projectBuild == null) {
			if (other.projectBuild != null)
				return false;
		} else if (!projectBuild.equals(other.projectBuild))
			return false;
		if (projectBuildTimestamp == null) {
			if (other.projectBuildTimestamp != null)
				return false;
		} else if (!projectBuildTimestamp.equals(other.projectBuildTimestamp))
			return false;
		if (projectName == null) {
			if (other.projectName != null)
				return false;
		} else if (!projectName.equals(other.projectName))
			return false;
		if (projectVersion == null) {
			if (other.projectVersion != null)
				return false;
		} else if (!projectVersion.equals(other.projectVersion))
			return false;
		return true;
	}

	/**
	 * Startprogramm fuer das direkte Verwenden in der Kommandozeile.
	 * @param args werden ignoriert!
	 */
	@SuppressWarnings("nls")
	public static void main(String[] args) {
	    // Logs the version banner once and exits; arguments are not read.
	    getInstance().getWaSocVersionInfo();
	}
}
