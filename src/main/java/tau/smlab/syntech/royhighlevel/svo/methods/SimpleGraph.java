/*
 * Maps a native struct for JNA: two int counts followed by two pointers, laid out in the order
 * getFieldOrder gives; ByReference passes it as a pointer.
 */
package tau.smlab.syntech.royhighlevel.svo.methods;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class SimpleGraph extends Structure {
    public int numNodes;
    public int numEdges;
    public Pointer nodes;
    public Pointer edges;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(new String[]{"numNodes", "numEdges", "nodes", "edges"});
    }
    
    public static class ByReference extends SimpleGraph implements Structure.ByReference {}
}
