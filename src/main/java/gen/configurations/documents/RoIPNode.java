/*
 * Creates RoIP node settings documents with a default address, port and mode for a given node id,
 * and hashes them by id, address and port.
 */
package gen.configurations.documents;

import gen.configurations.DocumentHashMap;
import gen.configurations.DocumentsStorage;

public class RoIPNode extends DocumentHashMap {
	private static final long serialVersionUID = 210242357L;
	
	public static final String TYPE_ROIP_NODE_SETTS = "roip_node_setts";
	public static final String NODE_ID = "node_id";
	public static final String NODE_IP = "node_ip";
	public static final String NODE_PORT = "node_port";
	public static final String NODE_MODE = "node_mode";
	
	public static RoIPNode newConfigurationSection(DocumentsStorage storage, int id, int type) {
		RoIPNode ret = new RoIPNode();
		
		ret.setType(RoIPNode.TYPE_ROIP_NODE_SETTS);
		ret.setValue(NODE_IP, "0.0.0.0");
		ret.setValue(NODE_PORT, "1221");
		ret.setValue(NODE_MODE, "0");
		ret.setValue(RoIPNode.NODE_ID, Integer.toString(id));
		
		return ret;
	}
	
	/**
	 * Sums the id, address and port hashes, so changing the address or port changes the hash.
	 */
	@Override
	public int hashCode() {
			final int prime = 31;
			int result = 1;
			String node_id = get(NODE_ID);
			String node_ip = get(NODE_IP);
			String node_port = get(NODE_PORT);
			
			if( null != node_id ) {
				result = prime * result + node_id.hashCode() + node_ip.hashCode() + node_port.hashCode();
				
				return result;
			} else {
				return super.hashCode();
			}
		}
}
