package zaltania;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.bridj.BridJ;
import org.bridj.FlagSet;
import org.bridj.IntValuedEnum;
import org.bridj.Pointer;
import org.bridj.ann.Library;

/**
 * DO NOT DELETE THIS CLASS MAPS TO THE NATIVE ZALTANIA LIBRARY
 *
 */
@Library("jcarvecsg")
public class LibZaltaNiaCSG {

    static {
        // Binds this class's native methods to the library named in @Library; it runs on class
        // load, before any native method here is called.
        BridJ.register();
    }

    //Carve mesh boolean operand sides
    public static enum BOOLMESH implements IntValuedEnum<BOOLMESH> {

        /**
         * The numbers must match the native side's values for the operand sides.
         */
        CARVE_MESH_NONE(0),
        CARVE_MESH_LEFT(1), //Meshset A is CARVE_MESH_LEFT
        CARVE_MESH_RIGHT(2); //Meshset B is CARVE_MESH_Right

        BOOLMESH(long value) {
            this.value = value;
        }

        public long value() {
            return this.value;
        }
        public final long value;

        public Iterator<BOOLMESH> iterator() {
            return Collections.singleton(this).iterator();
        }

        public static IntValuedEnum<BOOLMESH> fromValue(int value) {
            return (IntValuedEnum) FlagSet.fromValue(value, values());
        }

        @Override
        public String toString() {
            switch (this) {
                case CARVE_MESH_NONE:
                    return "CARVE_MESH_NONE";
                case CARVE_MESH_LEFT:
                    return "CARVE_MESH_LEFT";
                case CARVE_MESH_RIGHT:
                    return "CARVE_MESH_RIGHT";
                default:
                    return null;
            }
        }

        /**
         * Returns null for any value outside 0 to 2.
         */
        public static String toString(int val) {
            switch (val) {
                case 0:
                    return "CARVE_MESH_NONE";
                case 1:
                    return "CARVE_MESH_LEFT";
                case 2:
                    return "CARVE_MESH_RIGHT";
                default:
                    return null;
            }
        }
    };

    //Zaltania operations
    public static enum OP implements IntValuedEnum<OP> {

        /**
         * These numeric values are what the native intersect receives, so their order and numbers
         * must match the native enumeration.
         */
        UNION(0), //Carve CSG UNION operation
        INTERSECTION(1), //Carve CSG INTERSECTION operation
        A_MINUS_B(2), //Carve CSG DIFFERENCE A\B operation
        B_MINUS_A(3), //Carve CSG DIFFERENCE B\A operation
        SYMMETRIC_DIFFERENCE(4), //Carve CSG SYMETRIC DIFFERENCE operation
        ALL(5);

        OP(long value) {
            this.value = value;
        }

        public long value() {
            return this.value;
        }
        public final long value;

        public Iterator<OP> iterator() {
            return Collections.singleton(this).iterator();
        }

        public static IntValuedEnum<OP> fromValue(int value) {
            return (IntValuedEnum) FlagSet.fromValue(value, values());
        }
    };

    /*
     *The below is ZaltaNia intersect mesh method
     */
    public native static int intersect(Pointer<ZaltaNiaMeshData> meshA, Pointer<ZaltaNiaMeshData> meshB, Pointer<ZaltaNiaMeshData> meshAB, final OP operation);

    public static native int deleteMesh(Pointer<ZaltaNiaMeshData> meshPtr);

    public static int intersect(ZaltaNiaMeshData meshA, ZaltaNiaMeshData meshB, ZaltaNiaMeshData meshAB, final OP operation) {
        //Maximum number of connectivity errors reported per mesh (performance measure); actual number of errors could be many more
        final int MAX_CONN_ERR = 5;
        final boolean checkMeshConnectivity = true;
        // Native code reads A and B through these pointers and writes the result into meshAB's
        // struct memory.
        final Pointer<ZaltaNiaMeshData> meshAPtr = Pointer.pointerTo(meshA);
        final Pointer<ZaltaNiaMeshData> meshBPtr = Pointer.pointerTo(meshB);
        final Pointer<ZaltaNiaMeshData> meshABPtr = Pointer.pointerTo(meshAB);


        if (checkMeshConnectivity) {
            // The check only prints; its outcome does not stop the native operation.
            System.out.println("ConnectivityCheck::Mesh A is " + (meshA.numCoords() == 0 ? "empty" : (meshA.testConnectivity2(MAX_CONN_ERR).isEmpty() ? "closed" : "open")));
            System.out.println("ConnectivityCheck::Mesh B is " + (meshB.numCoords() == 0 ? "empty" : (meshB.testConnectivity2(MAX_CONN_ERR).isEmpty() ? "closed" : "open")));
        }
        int status = intersect(meshAPtr, meshBPtr, meshABPtr, operation);
        if (meshABPtr != null) {
            //Deal with the return meshAB Data
            meshAB = meshABPtr.get(); //get data from pointer
            if (checkMeshConnectivity) {
                Set<ZaltaNiaMeshData.Edge> eSet = meshAB.testConnectivity2(MAX_CONN_ERR);
                // A null set means the result has no coordinates, and it is reported as empty.
                System.out.println("ConnectivityCheck::MeshResult is " + (eSet == null ? "empty" : (eSet.isEmpty() ? "closed" : "open")));
            }
        }
        return status;
    }

    /*
     *testing and usage method below
     */
    public static void main(String[] args) {
        //Create empty meshes and take native pointers to them
        ZaltaNiaMeshData meshA = new ZaltaNiaMeshData();
        ZaltaNiaMeshData meshB = new ZaltaNiaMeshData();
        final ZaltaNiaMeshData meshResult = new ZaltaNiaMeshData();
        Pointer.pointerTo(meshA);
        Pointer.pointerTo(meshB);
        Pointer.pointerTo(meshResult);
    }
}
