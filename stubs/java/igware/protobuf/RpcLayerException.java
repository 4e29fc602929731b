/* Stand-in for the cloud daemon's RPC transport exception (igware protobuf RPC layer). */
package igware.protobuf;

public class RpcLayerException extends Exception {
    private static final long serialVersionUID = 1L;
}
