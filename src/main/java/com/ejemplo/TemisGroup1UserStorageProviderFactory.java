/*
 * Imports an external relational database into a Keycloak realm when the storage component is
 * created. It first builds a group tree of province, judicial seat, municipality, organisation
 * type, organisation and post. It then creates clients with their roles, grants those roles to
 * groups by matching encoded group ids, and finally builds TemisUser objects that carry their
 * group ids. The instance maps provincias, orgToMun, orgToTipOrg and rolToId are filled by the
 * early steps and read by the later ones, so the steps must run in the order onCreate uses.
 */
package com.ejemplo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;
import org.keycloak.Config;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.ClientModel;
import org.keycloak.models.GroupModel;
import org.keycloak.models.GroupProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserProvider;
import org.keycloak.storage.UserStorageProviderFactory;

/**
 * Keycloak calls getId to register the factory, init once at startup, onCreate when a component of
 * this type is added to a realm, and create for each session that needs the provider.
 */
public class TemisGroup1UserStorageProviderFactory implements UserStorageProviderFactory<TemisGroup1UserStorageProvider>{
	private static final Logger logger = Logger.getLogger(TemisGroup1UserStorageProviderFactory.class);
	/**
	 * Returned by getId, so it is the id under which the factory is registered.
	 */
	public static final String PROVIDER_NAME = "TEMIS GRUPOS";

	/**
	 * Holds url, user and password as set in init; onCreate reads them every time it opens a
	 * connection.
	 */
	protected Properties properties = new Properties();
	/**
	 * addUsuarios appends one TemisUser per active database user; nothing in this class clears the
	 * list between runs.
	 */
	protected List<TemisUser> users = new ArrayList<>();
	/**
	 * Assigned in init to the probe connection, which is already closed when the try block ends;
	 * the import methods get their own connection as a parameter.
	 */
	protected Connection conn;
	
	/**
	 * Province id to name, holding only provinces whose groups were created in the current run;
	 * addRolProvincia looks groups up through it.
	 */
	protected Map<Integer, String> provincias = new HashMap<>();
	/**
	 * Organisation id to municipality id, filled while organisation groups are built and read by
	 * asignarOrganismoUsuario to rebuild group ids.
	 */
	protected Map<Integer, Integer> orgToMun = new HashMap<>();
	/**
	 * Organisation id to organisation type id, the second half of the key needed to rebuild an
	 * organisation group id.
	 */
	protected Map<Integer, Integer> orgToTipOrg = new HashMap<>();
	/**
	 * Role code to ROL_APLICACION id. When two applications share a code, the later put wins, so
	 * that code maps to the last id read.
	 */
	protected Map<String, Integer> rolToId = new HashMap<>();
    
    @Override
    public String getId() {
        return PROVIDER_NAME;
    }

    /**
     * Only checks that the database is reachable with the configured settings. A failure is logged
     * and not rethrown, so startup continues and onCreate tries again with the same values.
     */
    @Override
    public void init(Config.Scope config) {
        //Conexion a TEMIS, configurable con -Dtemis.url, -Dtemis.user y -Dtemis.password
        properties.setProperty("url", System.getProperty("temis.url", "jdbc:oracle:thin:@//bd-servicio.example:1522/SERVICIO"));
        properties.setProperty("user", System.getProperty("temis.user", "usuario_bd"));
        properties.setProperty("password", System.getProperty("temis.password", "CHANGE_ME"));
        // Try-with-resources closes the connection when the block ends; calling close on an
        // already closed JDBC connection has no effect.
        try (Connection conn = DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"), properties.getProperty("password"))) { 
        	if(conn!=null) {
        		this.conn = conn;
        		System.out.println("Conectado");
        		this.conn.close();
        	} else {
        		System.out.println("No conectado");
        		this.conn = null;
        	}
        } catch (SQLException e) { 
            System.out.println("Error SQL");
            System.err.format("SQL State: %s\n%s", e.getSQLState(), e.getMessage());
            this.conn = null;
        } catch (Exception e) {
        	System.out.println("Error desconocido");
        	e.printStackTrace();
        	this.conn = null;
        }
    }
    
    
    /**
     * Opens a fresh connection for the whole import and closes it at the end. A SQLException from
     * any step stops the later steps, while the groups, clients and roles already created stay in
     * the realm.
     */
    @Override
    public void onCreate(KeycloakSession session, RealmModel realm, ComponentModel model) {
    	System.out.println("Entrando en metodo onCreate");
        try (Connection conn = DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"), properties.getProperty("password"))){
        	//Grupos de provincias
        	addGruposProvincias(session, conn, model, realm);
        	// Apps, roles and users are imported only when the realm has more than nine top-level
        	// groups and fewer than 25 clients. For example, 10 top-level groups and 6 clients
        	// proceed, while 9 groups, or 25 clients from an earlier import, skip everything
        	// below.
        	if(session.groups().getTopLevelGroupsStream(realm).count()>9 && session.clients().getClientsCount(realm)<25) {
        		//Grupos de provincias creados correctamente
        		//Se prosigue con las aplicaciones
        		addAplicaciones(session, realm, conn);
        		addRolesFinales(session, realm, conn);
        		// Users come last because their group ids depend on orgToMun and orgToTipOrg and
        		// are kept only when the groups exist.
        		addUsuarios(session, conn, realm);
        	}
        } catch (SQLException e){
        	System.out.println("Ha ocurrido un error importando TEMIS");
        	System.out.println(e.getMessage());
        }

    }
    
    @Override
    public TemisGroup1UserStorageProvider create(KeycloakSession session, ComponentModel model) {
    	// Builds a new provider for each call from the session and component model only; it does
    	// not touch the database.
    	return new TemisGroup1UserStorageProvider( session, model);
    }
    
    
    /**
     * Creates one top-level group per province that belongs to an autonomous community, with id
     * "prov00" plus the province id (41 gives "prov0041"). Municipality subtrees are then built
     * only for provinces created in this call.
     */
    private void addGruposProvincias(KeycloakSession session, Connection conn, ComponentModel model, RealmModel realm) throws SQLException{
    	GroupProvider groups = session.groups();
		Map<Integer, String> provinciasNuevas = new HashMap<>();
    	//Creando grupos de provincia
    	System.out.println("Comprobando grupos de provincias...");
    	Statement stmtProv = conn.createStatement();
    	ResultSet rsProv = stmtProv.executeQuery("SELECT X_PROVINCIA, T_PROVINCIA FROM PROVINCIAS WHERE CAUT_X_COMUNIDAD_AUT IS NOT NULL");
    	while(rsProv.next()) {
    		String provincia = rsProv.getString("T_PROVINCIA");
    		Integer idProv = rsProv.getInt("X_PROVINCIA");
    		
    		// The row named "Sevilla" is skipped entirely: it gets no group, no provincias entry
    		// and no municipalities.
    		if(!"Sevilla".equals(provincia)) {
    			// A province whose group id already exists is recorded in neither map. On a re-run
    			// it therefore gets no new municipalities and no province-level role grants.
    			if(groups.getGroupById(realm, "prov00"+ idProv.toString())==null) {
        			System.out.println("Creando grupo de provincia: "+ provincia);
        			groups.createGroup(realm, "prov00"+ idProv.toString(), provincia);
        			provinciasNuevas.put(idProv, provincia);
        			this.provincias.put(idProv, provincia);
        		} else {
        			System.out.println("Provincia ya existe: "+ provincia);
        		}
    		}
 
    	}
    	rsProv.close();
    	stmtProv.close();
    	
    	//Creando grupos de municipio
    	System.out.println("Comprobando grupos de municipios...");
    	// provinciasNuevas limits this loop to provinces created just now.
    	for(Map.Entry<Integer, String> e : provinciasNuevas.entrySet()) {
    		addGruposMunicipios(e.getKey(), e.getValue(), groups, realm, conn);
    	}
    	
    	
    	System.out.println("********** Fin de primera parte **********");
		
    }
    
    
    //Metodo para crear los usuarios
    private void addUsuarios(KeycloakSession session, Connection conn, RealmModel realm) throws SQLException{
    	// Reads every user without a leave date (F_BAJA null). Users are not written to the realm
    	// here; they are collected in this.users with their group ids.
    	System.out.println("Creando usuarios...");
    	UserProvider users = session.users();
        Statement stmtUser = conn.createStatement();
        ResultSet rsUser= stmtUser.executeQuery("SELECT * FROM USUARIOS_GLOBAL WHERE F_BAJA IS NULL");
        while (rsUser.next()) {	
        	//Consultas iniciales para cada usuario
        	Integer idUsuario = rsUser.getInt("X_USUARIO");
        	String username = rsUser.getString("T_USUARIO");
        	String password = rsUser.getString("T_PASSWORD");
        	String nombre = rsUser.getString("T_NOMBRE");
        	String apellido1 = rsUser.getString("T_APELLIDO1");
        	String apellido2 = rsUser.getString("T_APELLIDO2");
        	String dni = rsUser.getString("T_NIF");
        	String dniLetra = rsUser.getString("T_LETRANIF");
        	String email = rsUser.getString("T_EMAIL");
        	String telefono = rsUser.getString("T_TELEFONO");
        	Integer idPuesto = rsUser.getInt("CAR_X_CARGO");
        	Integer idOrg = rsUser.getInt("ORG_X_ORGANISMO");
        	System.out.println("Creando usuario:"+ nombre + " " + apellido1 + "(" + username +")");
        	//Creando usuario
        	String apellidos = apellido1;
        	// Joins the two surnames with a space only when both are present. "A" and "B" give "A
        	// B", a missing second surname leaves "A", and a missing first surname leaves null.
        	if(apellidos!=null&&apellido2!=null) {
        		apellidos=apellido1+" "+apellido2;
        	}
        	
        	String passwordFinal = "";
        	// Only passwords longer than one character are kept; null or a single character
        	// becomes an empty string.
        	if(password!=null&&password.length()>1) {
        		passwordFinal = password;
        	}
        	
        	String dniFinal = "";
        	// The NIF number and letter are concatenated, for example "12345678" and "Z" give
        	// "12345678Z". If either is null the result is an empty string.
        	if(dni!=null&&dniLetra!=null) {
        		dniFinal = dni + dniLetra;
        	}
        	
        	// The email is blanked when an existing realm user already has it. Users collected
        	// earlier in this same loop are not checked.
        	if(email!=null&&users.getUserByEmail(realm, email)!=null) {
        		email = "";
        	}
        	
        	if(telefono==null) {
        		telefono="";
        	}
        	
        	TemisUser newUser = new TemisUser(username, email, nombre, apellidos, passwordFinal, dniFinal, telefono, null);			
        	GroupProvider groups = session.groups();
        	
        	// The primary post's groups come first, then those of each extra post. The list
        	// returned by asignarOrganismoUsuario is a new ArrayList, so addAll can extend it;
        	// repeated ids are not removed.
        	List<String> userGroups = asignarOrganismoUsuario(username, idPuesto, idOrg, realm, groups); 
        	userGroups.addAll(asignarCargosExtraUsuario(username, idUsuario, realm, groups, conn));
        	newUser.setGroups(userGroups);
        	
        	this.users.add(newUser);
        }
        rsUser.close();
        stmtUser.close();
        
        System.out.println("Usuarios cargados");
    }
    
    //Método para crear aplicaciones y sus roles
    private void addAplicaciones(KeycloakSession session, RealmModel realm, Connection conn)throws SQLException{
    	//Creacion de aplicaciones y sus roles
    	System.out.println("Creando aplicaciones y roles...");
    	// Each APLICACIONES row becomes a client whose clientId and name are both the application
    	// title.
    	Statement stmtApps = conn.createStatement();
        ResultSet rsApps = stmtApps.executeQuery("SELECT * FROM APLICACIONES");
        while (rsApps.next()) {
        	String titulo = rsApps.getString("T_APLICACION");
        	
        	ClientModel app = session.clients().addClient(realm, titulo);
        	System.out.println("Creada aplicacion: " + titulo);
        	app.setName(titulo);
        	System.out.println("Nombre: " + titulo);
        	Integer idApp = rsApps.getInt("X_APLICACION");
        	
        	//Creación de roles pertenecientes a la aplicación actual
        	Statement stmtRoles = conn.createStatement();
        	// Every role of the current application becomes a client role named by its code, with
        	// the description copied, and its database id is recorded in rolToId.
        	ResultSet rsRoles = stmtRoles.executeQuery("SELECT * FROM ROL_APLICACION WHERE APL_X_APLICACION = " + idApp.toString());
        	while(rsRoles.next()) {
        		Integer roleId = rsRoles.getInt("X_ROLAPLICACION");
        		String rolCode = rsRoles.getString("T_CODROL");
        		String rolName = rsRoles.getString("T_DESCRIPCION");
        		//Creando rol
        		System.out.println("Creando rol:"+ rolCode);
        		RoleModel role = app.addRole(rolCode);
        		role.setDescription(rolName);
        		rolToId.put(rolCode, roleId);
        	}
        	rsRoles.close();
        	stmtRoles.close();
        }
    	rsApps.close();
    	stmtApps.close();
    	System.out.println("Roles creados: "+ rolToId.toString());
    }
    
    
    //Metodo para añadir los roles a los grupos
    private void addRolesFinales(KeycloakSession session, RealmModel realm, Connection conn)throws SQLException{
    	// Walks every client in the realm, not just imported ones. A role counts as imported only
    	// if its name is a key in rolToId, so a role with the same name in any client is handled
    	// too.
    	List<ClientModel> apps = session.clients().getClientsStream(realm).collect(Collectors.toList());
    	System.out.println("Apps: "+ apps.size());
    	for (ClientModel a : apps) {
    		List<RoleModel> roles = a.getRolesStream().collect(Collectors.toList());
    		System.out.println("Roles en app "+ a.getName() +": "+roles.toString());
    		for(RoleModel r : roles) {
    			//Solo los roles importados desde TEMIS tienen id asociado
    			Integer roleId = rolToId.get(r.getName());
    			if(roleId!=null) {
    				Statement stmtFinal = conn.createStatement();
    				// The left outer joins yield one row per combination of matching rules across
    				// the four rule tables. A rule kind with no match reads as 0 through getInt
    				// and fails its > 0 test. For example, one province rule and two post rules
    				// give two rows, so the province grant is attempted twice; the hasDirectRole
    				// checks keep the second attempt from granting again.
    				ResultSet rsFinal = stmtFinal.executeQuery("SELECT PRO_X_PROVINCIA, CTO_TOR_X_TIPORG, ORG_X_ORGANISMO, CAR_X_CARGO, CGO_X_CARGO FROM ROL_APLICACION ra LEFT OUTER JOIN ROL_PROVINCIA rp ON ra.X_ROLAPLICACION = rp.RLA_X_ROLAPLICACION LEFT OUTER JOIN ROL_CARGO_TORG rct ON ra.X_ROLAPLICACION  = rct.RLA_X_ROLAPLICACION LEFT OUTER JOIN ROL_CARGO_ORG rco ON ra.X_ROLAPLICACION  = rco.RLA_X_ROLAPLICACION LEFT OUTER JOIN ROL_CARGO rc ON ra.X_ROLAPLICACION  = rc.RLA_X_ROLAPLICACION WHERE ra.X_ROLAPLICACION = "+ roleId.toString());
    				while(rsFinal.next()) {
    					Integer idProv = rsFinal.getInt("PRO_X_PROVINCIA");
    					Integer idTipOrg = rsFinal.getInt("CTO_TOR_X_TIPORG");
    					Integer idOrg = rsFinal.getInt("ORG_X_ORGANISMO");
    					Integer idCargoOrg = rsFinal.getInt("CGO_X_CARGO");
    					Integer idCargo = rsFinal.getInt("CAR_X_CARGO");
    					System.out.println("Asignando grupo a rol: "+ r.getName() + ", valores: [ "+idProv.toString()+", "+idTipOrg.toString()+", "+idOrg.toString()+", "+idCargo.toString()+"]");
    					// Each row can trigger up to four independent grants: by province, by
    					// organisation type, by one post in one organisation, and by post
    					// everywhere.
    					if(idProv>0) {
    						System.out.println("Rol a Provincia");
    					}
    					if(idProv>0) {
    						//Se añade el rol a provincia
    						addRolProvincia(r, idProv, session.groups(), realm, conn);
    					}
    					if(idTipOrg>0) {
    						System.out.println("Rol a cargos de TipOrg");
    					}
    					if(idTipOrg>0) { 
    						//Se añade el rol a cargos de tipo de organismo
    						addRolTipOrg(r, idTipOrg, session.groups(), realm, conn);
    					}
    					if(idOrg>0) {
    						System.out.println("Rol a cargos de Org");
    					}
    					if(idOrg>0) {
    						//Se añade el rol a cargos concretos de organismo
    						addRolOrg(r, idOrg, idCargoOrg, session.groups(), realm, conn);
    					}
    					if(idCargo>0) {
    						System.out.println("Rol a cargos");
    					}
    					if(idCargo>0) {
    						//Se añade el rol a subgrupos de cargos
    						addRolCargo(r, idCargo, session.groups(), realm, conn);
    					}					
    				}
    				rsFinal.close();
					stmtFinal.close();
    			}
    		}
    	}	
    }
    
    //Se añade rol a cargo concreto de organismo
    private void addRolOrg(RoleModel r, Integer idOrg, Integer idCargoOrg, GroupProvider groups, RealmModel realm, Connection conn) {
    	// Matches post groups inside the given organisation. With idOrg 7 and idCargoOrg 3,
    	// "m0215-t032-o047-c053" matches. The surrounding hyphens stop 7 from matching "-o0471-",
    	// and endsWith stops 3 from matching "-c0533".
    	groups.getGroupsStream(realm)
    	.filter(g-> g.getId().contains("-o04"+idOrg.toString()+"-")&&g.getId().endsWith("-c05"+idCargoOrg.toString())&&!g.hasDirectRole(r))
    	.forEach(g->g.grantRole(r));
    }
    
    //Aqui se añade el rol recibido a los grupos de provincia que apliquen
    private void addRolProvincia(RoleModel r, Integer idProv, GroupProvider groups, RealmModel realm, Connection conn) {
    		// The lookup uses provincias, so only provinces created in this run can receive the
    		// role. The group is then found among the top-level groups by exact name.
    		String provincia = provincias.get(idProv);
    		//Buscar el grupo correspondiente a la provincia
    		if(provincia!=null) {
    			GroupModel provGroup = groups.getTopLevelGroupsStream(realm)
        				.filter(g -> g.getName().equals(provincia))
        				.findFirst().orElse(null);
        			if(!provGroup.hasDirectRole(r)) {
        				provGroup.grantRole(r);					
        			}
    		}
    			
    }
    
    //Aqui se añade el rol recibido a los grupos de cargos de tipo organismo, a todas las provincias
    //Estos grupos son los presentes dentro de los municipios, bajo el nombre de los tipos de organismo
    private void addRolTipOrg(RoleModel r, Integer idTipOrg, GroupProvider groups, RealmModel realm, Connection conn) throws SQLException{
    	// For each post linked to the organisation type, grants the role to that post's group
    	// under every organisation of that type in every municipality. For example, type 2 with
    	// post 3 matches any id containing "-t032-" and ending "-c053".
    	Statement stmtAux = conn.createStatement();
    	ResultSet rsAux = stmtAux.executeQuery("SELECT CGO_X_CARGO FROM CARGOS_TORGANISMOS WHERE TOR_X_TIPORG = "+ idTipOrg.toString());
    	while(rsAux.next()) {
    		Integer idCargo = rsAux.getInt("CGO_X_CARGO");
    		//Buscar grupos municipales con este tipo de organismo
    		groups.getGroupsStream(realm)
    		.filter(g-> g.getId().contains("-t03"+idTipOrg.toString()+"-")&&g.getId().endsWith("-c05"+idCargo.toString())&&!g.hasDirectRole(r))
    		.forEach(g->g.grantRole(r));
    	}
    	rsAux.close();
    	stmtAux.close();
    }
    
    //Aqui se añade el rol recibido a los grupos de cargo correspondientes
    private void addRolCargo(RoleModel r, Integer idCargo, GroupProvider groups, RealmModel realm, Connection conn) {
    	
    	// Grants to every post group with this post id, whatever the municipality, type or
    	// organisation, skipping groups that already hold the role directly.
    	groups.getGroupsStream(realm)
    	.filter(g-> g.getId().endsWith("-c05"+idCargo.toString())&&!g.hasDirectRole(r))
    	.forEach(g->g.grantRole(r));
		
    }
    
    //Método para obtener los grupos sacados de los cargos extra del usuario seleccionado
    private List<String> asignarCargosExtraUsuario(String username, Integer idUsuario, RealmModel realm, GroupProvider groups, Connection conn) throws SQLException {
    	// Each USUARIO_PUESTO row for the user adds the group ids of that organisation and post,
    	// built the same way as for the primary post.
    	List<String> result = new ArrayList<>();
    	System.out.println("Buscando cargos adicionales para " + username +"...");
    	Statement stmtExtra = conn.createStatement();
    	ResultSet rsExtra = stmtExtra.executeQuery("SELECT * FROM USUARIO_PUESTO WHERE USU_X_USUARIO = " + idUsuario.toString());
    	//Cada puesto extra aporta los grupos de su organismo y de su cargo
    	while (rsExtra.next()) {
    		Integer orgId = rsExtra.getInt("ORG_X_ORGANISMO");
    		Integer cargoId = rsExtra.getInt("CGO_X_CARGO");
    		result.addAll(asignarOrganismoUsuario(username, cargoId, orgId, realm, groups));
    	}
    	rsExtra.close();
		stmtExtra.close();
    	return result;
    }
    
    //Método para búsqueda de los grupos de organismo de cada usuario
    private List<String> asignarOrganismoUsuario(String username, Integer idPuesto, Integer idOrg, RealmModel realm, GroupProvider groups) {
    	// Rebuilds group ids from the maps instead of searching. Municipality 15, type 2,
    	// organisation 7 and post 3 give "m0215-t032-o047" and "m0215-t032-o047-c053". Each id is
    	// returned only if a group with it exists, so an organisation not built in this run yields
    	// an empty list.
    	List<String> result = new ArrayList<>();
    	Integer idMun = orgToMun.get(idOrg);
			Integer idTipoOrg = orgToTipOrg.get(idOrg);
			if(idMun!=null&&idTipoOrg!=null) {
				//ID del grupo de organismo exacto
				String idGrupoOrg = "m02"+idMun.toString()+"-t03"+idTipoOrg.toString()+"-o04"+idOrg.toString();
				//ID del subgrupo al que pertenece este usuario, dentro del organismo
				String idGrupoCargo = idGrupoOrg+"-c05"+idPuesto.toString();
				//Consulta de búsqueda del grupo
				GroupModel grupoOrg = groups.getGroupById(realm, idGrupoOrg);
				GroupModel grupoCar = groups.getGroupById(realm, idGrupoCargo);
				System.out.println("Grupo de ORG de ID " + idGrupoOrg + ": " +grupoOrg);
				System.out.println("Grupo de CARGO de ID " + idGrupoCargo + ": " + grupoCar);
				if(grupoOrg!=null) {
					result.add(idGrupoOrg);
				} else {
					System.out.println("Grupos de ORG no existen para usuario: " + username);
				}
				if(grupoCar!=null) {
					result.add(idGrupoCargo);
				} else {
					System.out.println("Grupos de CARGO no existen para usuario: " + username);
				}		
			} else {
				System.out.println("IDs de grupos no encontrados para usuario: "+ username);
			}
    	return result;
    }
    
    
 
    
    //Se crean los grupos de municipios y de organismos a partir de las provincias existentes
    private void addGruposMunicipios(Integer provId, String provincia, GroupProvider groups, RealmModel realm, Connection conn) throws SQLException{

    	Statement stmtMun = conn.createStatement();
    	
    	// Loads all municipalities of the province. The province group is found again by name
    	// among the top-level groups to serve as the parent of seat groups.
    	ResultSet rsMun = stmtMun.executeQuery("SELECT T_MUNICIPIO, X_MUNICIPIO, MUN_X_SEDE FROM MUNICIPIOS WHERE PRO_X_PROVINCIA = " + provId.toString());
    	GroupModel provinciaTopGroup = groups.getTopLevelGroupsStream(realm)
    			.filter(g -> g.getName().equals(provincia))
    			.findFirst().orElse(null);
    	
    	// municipios maps id to name, municipiosId maps name to id, and municipiosPart maps name
    	// to seat id. The name-keyed maps keep only the last municipality when two share a name.
    	Map<Integer, String> municipios = new HashMap<>(); 
    	Map<String, Integer> municipiosPart = new HashMap<>();
    	Map<String, Integer> municipiosId = new HashMap<>();
    	//Creacion de grupos municipales
    	while(rsMun.next()) {
    		String  munNombre = rsMun.getString("T_MUNICIPIO");
    		Integer idMun = rsMun.getInt("X_MUNICIPIO");
    		Integer idPart = rsMun.getInt("MUN_X_SEDE");
    		
    		//Se almacena el id y el nombre
    		municipios.put(idMun, munNombre);
    		
    		municipiosId.put(munNombre, idMun);
    		//Si tiene partido judicial propio
    		if(idPart!=0) {
    			municipiosPart.put(munNombre, idPart);
    			//Hay que tenerlo en cuenta en la asignación de grupos.
    		}
    		
    		
    	}
    	rsMun.close();
    	stmtMun.close();
    	
    	for(Map.Entry<String, Integer> m : municipiosPart.entrySet()){

    		System.out.println("Creando u obteniendo partido judicial...");
    		// The seat is resolved only among this province's municipalities. A seat id from
    		// elsewhere gives null, and the municipality is skipped with a message.
    		String partidoJudicial = municipios.get(m.getValue());
    		if(partidoJudicial!=null) {
    			// Seat groups have id "p01" plus the seat municipality id and are reused once
    			// created. Municipalities 15 and 16 that both name seat 15 end up as "m0215" and
    			// "m0216" under a single "p0115" under the province.
    			GroupModel pjGroup = groups.getGroupsStream(realm)
    					.filter(g -> g.getId().equals("p01"+m.getValue().toString()))
    					.findFirst().orElse(null);
    			if(pjGroup==null) {
    				//No existe el partido judicial, hay que crearlo como grupo
    				pjGroup = groups.createGroup(realm, "p01"+m.getValue().toString(), partidoJudicial, provinciaTopGroup);
    			}
    			System.out.println("PJ creado: "+pjGroup.getName());
    			Integer idMun = municipiosId.get(m.getKey());
    			System.out.println("Creando grupo de municipio...");
    			// The municipality group id is "m02" plus its id. Its organisations are built
    			// under it straight away.
    			GroupModel munGroup =groups.createGroup(realm, "m02"+idMun.toString(), m.getKey(), pjGroup);
    			System.out.println("Creado municipio:"+munGroup.getName());
    			addGruposOrganismos(idMun, munGroup, groups, realm, conn);
    		} else {
    			System.out.println("Este municipio: "+ m.getKey() + " no tiene PJ existente");
    		}
    
    	}
    	
    	
    	
    }
    
    //Se crean los grupos de organismos y de cargos dentro de organismos a partir de los municipios existentes
    private void addGruposOrganismos(Integer idMun, GroupModel munGroup, GroupProvider groups, RealmModel realm, Connection conn) throws SQLException {
    	// For each organisation in the municipality, resolves its type name and the posts allowed
    	// for that type, then finds or creates the type, organisation and post groups in that
    	// order.
    	System.out.println("Creando organismos de: "+ munGroup.getName());
    	Statement stmtOrg = conn.createStatement();
    	ResultSet rsOrg = stmtOrg.executeQuery("SELECT * FROM ORGANISMOS_GLOBAL WHERE MUN_X_MUNICIPIO = "+ idMun.toString());
    	//Codigo de creacion de grupos de organismos
    	while(rsOrg.next()) {
    		//Organismos
    		
    		Integer tipoOrgId = rsOrg.getInt("TOR_X_TIPORG");
    		String organismo = rsOrg.getString("T_ORGANISMO");
    		//Organismo como grupo
    		Integer orgId = rsOrg.getInt("X_ORGANISMO");

    		//Tipos de organismo de este organismo
			Statement stmtTipOrg = conn.createStatement();
			// If the type query returns several rows the last name wins; with none the name stays
			// empty.
			ResultSet rsTipOrg = stmtTipOrg.executeQuery("SELECT * FROM TIPO_ORGANISMO WHERE X_TIPORG = "+ tipoOrgId.toString());
			System.out.println("Consultando tipos de organismo de "+ organismo);
			String tipoOrganismo = "";
			while(rsTipOrg.next()) {
				tipoOrganismo = rsTipOrg.getString("T_TIPORG");
			}
			String tipoOrganismoFinal = tipoOrganismo;
			rsTipOrg.close();
			stmtTipOrg.close();
			
			
			//Cargos
			List<String> cargos = new ArrayList<>();
			Map<String, Integer> cargosIds = new HashMap<>();
			Statement stmtCargos = conn.createStatement();
			// Posts come from the type's link table. cargosIds is keyed by name, so posts with the
			// same name collapse to the last id read.
			ResultSet rsCargos = stmtCargos.executeQuery("SELECT * FROM CARGOS INNER JOIN CARGOS_TORGANISMOS ON CARGOS_TORGANISMOS.CGO_X_CARGO  = CARGOS.X_CARGO WHERE CARGOS_TORGANISMOS.TOR_X_TIPORG = " + tipoOrgId.toString());
			while(rsCargos.next()) {
				String nombreCargo = rsCargos.getString("D_CARGO");
				Integer idCargo = rsCargos.getInt("X_CARGO");
				cargos.add(nombreCargo);
				cargosIds.put(nombreCargo, idCargo);
			}
			rsCargos.close();
			stmtCargos.close();
			
			//MUNICIPIO-Tipos de organismo-organismo-cargo
			//ID de entrada 1-1-1-1, con letras precediendo al numero para identificar clase/tipo
			//Agregar identificador de tipo de organismo (T) (Ayuntamiento, salud, escuelas, etc...) a cada uno, y separar cada subgrupo con un -
			//auxId : m02X-t03X-o04X-c05X
			String auxId = "m02" + idMun.toString() + "-t03" + tipoOrgId.toString();
			// Type groups are reused by name within the municipality, so all organisations of one
			// type share a single type group.
			GroupModel tipoGroup = munGroup.getSubGroupsStream().filter(g -> g.getName().equals(tipoOrganismoFinal)).findFirst().orElse(null);
			if(tipoGroup==null) {
				tipoGroup = groups.createGroup(realm, auxId, tipoOrganismoFinal, munGroup);
			}
			auxId += "-o04"+orgId.toString();
			//Ahora guardamos la relacion de este orgId con el idMunicipio y el idTipOrg
			orgToMun.put(orgId, idMun);
			orgToTipOrg.put(orgId, tipoOrgId);
			GroupModel organismoGroup = tipoGroup.getSubGroupsStream().filter(g -> g.getName().equals(organismo)).findFirst().orElse(null);
			if(organismoGroup==null){
				organismoGroup = groups.createGroup(realm, auxId, organismo, tipoGroup);
			}
			
			// One subgroup per post, looked up by name under the organisation and created only if
			// missing.
			for(String cargo : cargos) {
				Integer cargoId = cargosIds.get(cargo);
				GroupModel cargoGroup = organismoGroup.getSubGroupsStream().filter(g -> g.getName().equals(cargo)).findFirst().orElse(null);
				if(cargoGroup==null) {
		    		//Aqui se coge el id de organismo
		    		//Se concatena de esta forma
		    		String cargoAuxId = auxId + "-c05" + cargoId.toString();
		    		//Se crea el grupo con todos los datos y el nombre del cargo
		    		cargoGroup = groups.createGroup(realm, cargoAuxId, cargo, organismoGroup);
				}
			}
    		
    	}
    	rsOrg.close();
    	stmtOrg.close();
    }

	
}
