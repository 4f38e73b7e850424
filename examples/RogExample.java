import com.eaio.uuid.UUID;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.quark.QuarkString;
import com.prilavia.rog.IRogQuarkStringMapElement;
import com.prilavia.rog.impl.RogDirectMetadata;
import com.prilavia.rog.impl.RogNode;
import com.prilavia.rog.impl.RogQuarkStringMap;

/**
 * What a caller of the ROG library writes: metadata written to a buffer and read back, and a
 * string map of its own element class.
 */
public class RogExample {

	public static void main(String[] args) {
		final RogDirectMetadata metadata = RogDirectMetadata.create();
		metadata.setIsMessage(true);
		metadata.setIsInboundMessage(true);
		metadata.setGraphId(7);
		metadata.setMessageBus("orders");
		metadata.setMessageChannel("new-orders");
		metadata.setMessageSequenceNumber(42);
		metadata.setPreProcessingTs(System.currentTimeMillis());

		final IOElasticBuffer buffer = IOElasticBuffer.create(() -> 256);
		metadata.serialize(buffer, 0);
		System.out.println(RogDirectMetadata.createFrom(buffer, 0).metadataToJsonString(true));

		final Orders orders = new Orders();
		orders.put("first", new Order("widget"));
		orders.put("second", new Order("gadget"));
		System.out.println("first=" + orders.get("first").item + ", second=" + orders.get("second").item);
		System.out.println(orders + " " + orders.keySet());
		orders.remove("first");
		orders.remove("second");
		System.out.println(orders);
	}
}

// an element of the map: a node that carries its own key
class Order extends RogNode implements IRogQuarkStringMapElement {

	final String item;
	private QuarkString key;

	Order(String item) {
		super((short) 1, (short) 1, (short) 2, new UUID(), false);
		this.item = item;
	}

	@Override
	public QuarkString getQuarkStringMapKey() {
		return key;
	}

	@Override
	public void setQuarkStringMapKey(CharSequence key) {
		this.key = QuarkString.create().setFrom(key);
	}

	@Override
	public void clearQuarkStringMapKey() {
		key = null;
	}

	@Override
	protected PktPacket getStoreCommitPacket() {
		return PktFactory.getInstance().createPacket(1);
	}
}

// a map of orders by name
class Orders extends RogQuarkStringMap<Order> {

	Orders() {
		super((short) 1, (short) 1, (short) 3, new UUID(), false);
	}
}
