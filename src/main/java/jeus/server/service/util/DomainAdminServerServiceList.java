/*
 * Lists the service class names for a domain admin server. The array itself holds two admin
 * entries, and the constructor passes the full managed-server list, then further admin-only names,
 * to the inherited addServices. As a result, the managed-server names are added before the
 * admin-specific ones.
 */
package jeus.server.service.util;

public class DomainAdminServerServiceList extends JeusServiceList {
	/**
	 * Public and replaced as a whole by setServices; getServices returns this array, not anything
	 * gathered through addServices.
	 */
	public String[] services = { 
			"jeus.management.j2ee.J2EEDomain", "jeus.server.service.internal.ConfigurationManager"
	};

	public DomainAdminServerServiceList() {
		// A new instance is created only to read its initial array, so changes made through
		// setServices on other instances are not picked up here.
		String[] MSServiceList = new ManagedServerServiceList().getServices();

		addServices(MSServiceList);
		// Added after the managed-server names, so these come last in whatever addServices builds.
		String[] DasServiceList = { "jeus.server.service.internal.DeploymentPlanManagementService",
				"jeus.server.service.internal.DomainApplicationManagementService",
				"jeus.server.service.admin.DomainJDBCResourceService",
				"jeus.server.service.internal.DomainBackupService",
				"jeus.servlet.management.WebContainerServiceInternal",
				"jeus.servlet.service.CWDPService",
                "jeus.servlet.connection.unified.cwdp.CWDPListener",
                "jeus.bridge.MessageBridgeService",
                "jeus.server.service.FileSynchronizerService"
		};
		
        addServices(DasServiceList);
	}

	@Override
	public String[] getServices() {
		return services;
	}

	@Override
	public void setServices(String[] strings) {
		this.services = strings;
	}
}
