package zaltania;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Field;
import org.bridj.ann.Library;

//Link the C++ struct to Java class
@Library("jcarvecsg") // this library is loaded at run time
public class ZaltaNiaMeshData extends StructObject {

    //Native struct to store the coordinates of the mesh
    Pointer<Float> coordsPtr;
    //Native struct to store the face coordinate indices of the mesh
    Pointer<Integer> coordIndicesPtr;


    ///
    // Map C struct properties to java functions
    ///
    @Field(0)
    public Pointer<Float> coordData() {
        // Reads the native struct field, so it reflects any value the native side wrote, not
        // coordsPtr.
        return this.io.getPointerField(this, 0);
    }

    @Field(0)
    public ZaltaNiaMeshData coordData(Pointer<Float> ptData) {
        this.io.setPointerField(this, 0, ptData);
        // Keeps the Pointer object reachable from this struct for as long as the struct is; the
        // native field holds only the address.
        coordsPtr = ptData;
        return this;
    }

    @Field(1)
    public Pointer<Integer> coordIndices() {
        return this.io.getPointerField(this, 1);
    }

    @Field(1)
    public ZaltaNiaMeshData coordIndices(Pointer<Integer> faceIdxs) {
        this.io.setPointerField(this, 1, faceIdxs);
        // Same as coordsPtr: holds a Java reference next to the raw address written into field 1.
        coordIndicesPtr = faceIdxs;
        return this;
    }

    @Field(2)
    public int vPerFace() {
        return this.io.getIntField(this, 2);
    }

    @Field(2)
    public ZaltaNiaMeshData vPerFace(int vPerFace) {
        // A value of -1 means faces have different sizes, and faceSizes (field 3) then gives each
        // face's vertex count.
        this.io.setIntField(this, 2, vPerFace);
        return this;
    }

    @Field(3)
    public Pointer<Integer> faceSizes() {
        return this.io.getPointerField(this, 3);
    }

    @Field(3)
    public ZaltaNiaMeshData faceSizes(Pointer<Integer> faceSizes) {
        this.io.setPointerField(this, 3, faceSizes);
        return this;
    }

    @Field(4)
    public int numCoords() {
        return this.io.getIntField(this, 4);
    }

    @Field(4)
    public ZaltaNiaMeshData numCoords(int numCoords) {
        this.io.setIntField(this, 4, numCoords);
        return this;
    }

    @Field(5)
    public int numFaces() {
        return this.io.getIntField(this, 5);
    }

    @Field(5)
    public ZaltaNiaMeshData numFaces(int numFaces) {
        this.io.setIntField(this, 5, numFaces);
        return this;
    }

    @Field(6)
    public Pointer<Float> sharedEdgeData() {
        return this.io.getPointerField(this, 6);
    }

    @Field(6)
    public ZaltaNiaMeshData sharedEdgeData(Pointer<Float> sharedEdgeData) {
        this.io.setPointerField(this, 6, sharedEdgeData);
        return this;
    }

    @Field(7)
    public int numSharedEdges() {
        return this.io.getIntField(this, 7);
    }

    @Field(7)
    public ZaltaNiaMeshData numSharedEdges(int numSharedEdges) {
        this.io.setIntField(this, 7, numSharedEdges);
        return this;
    }

    @Field(8)
    public Pointer<Integer> origVertMapping() {
        return this.io.getPointerField(this, 8);
    }

    @Field(8)
    public ZaltaNiaMeshData origVertMapping(Pointer<Integer> origVertMappingData) {
        this.io.setPointerField(this, 8, origVertMappingData);
        return this;
    }

    @Field(9)
    public Pointer<Integer> origFaceMapping() {
        return this.io.getPointerField(this, 9);
    }

    @Field(9)
    public ZaltaNiaMeshData origFaceMapping(Pointer<Integer> origFaceMappingData) {
        this.io.setPointerField(this, 9, origFaceMappingData);
        return this;
    }
    ///
    // End Field definitions
    ///

    /**
     * Constructors.
     */
    public ZaltaNiaMeshData() {
    }

    public ZaltaNiaMeshData(Pointer pointer) {
        super(pointer);
    }

    public boolean isEmpty() {
        // Only the face count decides emptiness, so a mesh with coordinates but no faces counts as
        // empty.
        return numFaces() == 0;
    }

    /**
     * Create a triangulated Cube Mesh using a set of java arrays.
     * Useful only for testing.
     */
    public static ZaltaNiaMeshData createCube2() {
        float[] cubeVertData = {0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f,
            0.0f, 1.0f, 0.0f,
            0.0f, 1.0f, 1.0f,
            1.0f, 0.0f, 0.0f,
            1.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 1.0f};

        // vertex normal test data
        float[] cubeNormData = {0.0f, 0.0f, 1.0f,
            0.0f, 0.0f, -1.0f,
            0.0f, 1.0f, 0.0f,
            0.0f, -1.0f, 0.0f,
            1.0f, 0.0f, 0.0f,
            -1.0f, 0.0f, 0.0f};

        // indexed array of cubeVert indices
        int[] fIdxArr = {1, 7, 5, 1, 3, 7, 1, 4, 3, 1, 2, 4,
            3, 8, 7, 3, 4, 8, 5, 7, 8, 5, 8, 6,
            1, 5, 6, 1, 6, 2, 2, 6, 8, 2, 8, 4};
        //Normal indexed array
        int[] fNIdxArr = {2, 2, 2, 2, 2, 2,
            6, 6, 6, 6, 6, 6,
            3, 3, 3, 3, 3, 3,
            5, 5, 5, 5, 5, 5,
            4, 4, 4, 4, 4, 4,
            1, 1, 1, 1, 1, 1};

        // adjust for the one-offset
        for (int i = 0; i < fIdxArr.length; ++i) {
            // Converts the 1-based indices above to the 0-based indices the native side expects,
            // e.g. 1 becomes 0 and 8 becomes 7.
            fIdxArr[i]--;
        }

        FloatBuffer pV = FloatBuffer.wrap(cubeVertData);
        IntBuffer fI = IntBuffer.wrap(fIdxArr);

        ZaltaNiaMeshData mesh = new ZaltaNiaMeshData();
        mesh.coordData(Pointer.pointerToFloats(pV));
        mesh.coordIndices(Pointer.pointerToInts(fI));
        mesh.vPerFace(3);
        // Three floats per coordinate: 24 / 3 = 8 coordinates.
        mesh.numCoords(cubeVertData.length / 3);
        // 36 indices / 3 per triangle = 12 faces; vPerFace must be set before this line reads it.
        mesh.numFaces(fIdxArr.length / mesh.vPerFace());
        return mesh;
    }

    /**
     * Similar to ZaltaNiaMeshData::createCube2() but with quad faces, normal and texture data.
     * DO NOT DELETE: Convenience/reference method
     * @return the cube mesh
     */
    public static ZaltaNiaMeshData createCube() {
        // face vertex index array
        int[] fIdxArr = {1, 2, 3, 4, 5, 8, 7, 6, 1, 5, 6, 2, 2, 6, 7, 3, 3, 7, 8, 4, 5, 1, 4, 8};
        float sz = 1.0f;
        float cubeVertData[] = {sz, -sz, -sz,
            sz, -sz, sz,
            -sz, -sz, sz,
            -sz, -sz, -sz,
            sz, sz, sz * -.999999f,
            sz * .999999f, sz, sz * 1.000001f,
            -sz, sz, sz,
            -sz, sz, -sz,};

        // Normal face index list
        int[] fNIdxArr = {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6};
        // vertex normal test data
        float[] cubeNormData = {0.0f, -1.0f, 0.0f,
            0.0f, 1.0f, 0.0f,
            1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f,
            -1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, -1.0f
        };

        // Texture index array
        int[] fTIdxArr = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
        // Texture data
        float[] cubeTexData = {0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f,};

        // adjust for the one-offset
        for (int i = 0; i < fIdxArr.length; ++i) {
            fIdxArr[i]--;
        }

        FloatBuffer pV = FloatBuffer.wrap(cubeVertData);
        IntBuffer fI = IntBuffer.wrap(fIdxArr);

        ZaltaNiaMeshData mesh = new ZaltaNiaMeshData();
        mesh.coordData(Pointer.pointerToFloats(pV));
        mesh.coordIndices(Pointer.pointerToInts(fI));
        mesh.vPerFace(4); //face.n_vertices() = 4
        // 24 floats / 3 = 8 coordinates.
        mesh.numCoords(cubeVertData.length / 3); //numCoords coordinates not vertices
        // 24 indices / 4 per quad = 6 faces.
        mesh.numFaces(fIdxArr.length / mesh.vPerFace());
        return mesh;
    }

    /********************
     * Connectivity Check Methods
     *******************/
    class Edge {

        int v1;
        int v2;
        /**
         * idxOffset is the offset of the face indices for the face having this Edge
         */
        int[] idxOffset = null;
        int[] faces = null;

        /**
         * Create an edge using v1 and v2, stored so that v1 is the smaller index.
         * @param v1 Edge V1
         * @param v2 Edge V2
         */
        Edge(int v1, int v2) {
            // Endpoints are sorted so that {3,1} and {1,3} become the same key in the edge map.
            this.v1 = v1 < v2 ? v1 : v2;
            this.v2 = v1 < v2 ? v2 : v1;
        }

        /**
         * Equality uses only the sorted endpoints; idxOffset and faces do not take part, so a
         * lookup finds the stored edge from any face.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Edge) {
                return (((Edge) obj).v1 == this.v1 && ((Edge) obj).v2 == this.v2);
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // With v1=1 and v2=3: 7*67+1 = 470, then 470*67+3 = 31493.
            hash = 67 * hash + v1;
            hash = 67 * hash + v2;
            return hash;
        }

        @Override
        public String toString() {
            return "{" + v1 + "," + v2 + "}";
        }
    }

    public Set<Edge> testConnectivity2() {
        // With maxErr -1 the count never equals it, so the scan never stops early.
        return testConnectivity2(-1);
    }

    /*
     * Returns the unmatched or non manifold edges of the mesh, or null if the mesh has no coordinates.
     */
    public Set<Edge> testConnectivity2(int maxErr) {
        Set<Edge> nonManifoldPoints = null;
        int numCoords = numCoords();
        // Returns null, not an empty set, when there are no coordinates.
        if (numCoords == 0) {
            return nonManifoldPoints;
        }
        //Extract the coordinates
        coordData().getFloats(numCoords * 3);
        int numFaces = numFaces();
        int[] faceSizes = null;
        int numIndices, vPerFace = vPerFace();
        // When vPerFace is -1, the index count is the sum of the face sizes, e.g. sizes {3,4} give
        // 7 indices.
        if (vPerFace == -1) {
            faceSizes = faceSizes().getInts(numFaces);
            numIndices = 0;
            for (int i = 0; i < numFaces; i++) {
                numIndices += faceSizes[i];
            }
        } else {
            numIndices = vPerFace * numFaces;
        }
        int[] coordIndices = coordIndices().getInts(numIndices);

        nonManifoldPoints = findUnmatchedEdges(coordIndices, numFaces, vPerFace, faceSizes, maxErr);
        return nonManifoldPoints;
    }

    /**
     * Find edges that have only two full edges (i.e. connected triangles) and not more or less. Returns a set of unmatched or non manifold edges
     *
     * @param idxArr Ordered Index array of faces
     * @param numFaces Number of Faces
     * @param vPerFace Vertices per face (-1 if different faces have different drgrees of vertices)
     * @param degArr number of vertices of each face (used when vPerFace is -1)
     * @return Problem set of edges
     */
    Set<Edge> findUnmatchedEdges(final int[] idxArr, final int numFaces, final int vPerFace, final int[] degArr) {
        return findUnmatchedEdges(idxArr, numFaces, vPerFace, degArr, -1);
    }

    /**
     * @param idxArr Ordered Index array of faces
     * @param numFaces Number of Faces
     * @param vPerFace Vertices per face (-1 if different faces have different drgrees of vertices)
     * @param degArr number of vertices of each face (used when vPerFace is -1)
     * @param maxErr Maximum number of non manifold edges expected (algorithm returns early when this is reached for added performance) useful when trying to find the first or 2
     * @return Problem set of edges
     */
    Set<Edge> findUnmatchedEdges(final int[] idxArr, final int numFaces, final int vPerFace, final int[] degArr, final int maxErr) {
        // Counts conflict events and free edges; one edge pair can be counted more than once,
        // while the result set keeps it once.
        int numErr = 0;
        Set<Edge> nonManifoldPoints = new HashSet<Edge>();
        HashMap<Edge, Edge> edgeMap = new HashMap<Edge, Edge>();
        Set<Integer> vertexIdxSet = new HashSet<Integer>();

        boolean[] isFlipped;
        int idxOffset = 0; //offset of the current face in the index array
        for (int faceIdx = 0; faceIdx < numFaces; ++faceIdx) {
            //Deal with faces with both different and same number of vertices
            int faceSize = vPerFace == -1 ? degArr[faceIdx] : vPerFace;
            isFlipped = new boolean[faceSize];
            Edge[] edgeArr = new Edge[faceSize];
            //Create the Set of Directed edges that form this face
            for (int idx = 0; idx < faceSize; ++idx) {
                // The set is cleared after each face, so this only finds a vertex repeated inside
                // one face; it is printed, not added to the result.
                if (!vertexIdxSet.add(idxArr[idxOffset + idx])) {
                    System.out.println("Repeated vertex with index " + idxArr[idxOffset + idx] + " in face " + faceIdx + "!");
                }
                // The modulo wraps the last vertex back to the first, e.g. face {0,6,4} gives
                // edges 0-6, 6-4 and 4-0.
                int nextIdx = idxOffset + ((idx + 1) % faceSize);
                Edge e = new Edge(idxArr[idxOffset + idx], idxArr[nextIdx]); //n1 to n2
                // Temporary slot that carries this face's offset until idx0 reads it below; a newly
                // stored edge then gets it reset.
                e.idxOffset = new int[]{idxOffset, -1};
                //Check if this edge is flipped with respect to the parent carve edge
                isFlipped[idx] = e.v1 != idxArr[idxOffset + idx];
                edgeArr[idx] = e;
            }
            idxOffset += faceSize;
            vertexIdxSet.clear();
            //Start putting edge to face mappings
            for (int edgeIdx = 0; edgeIdx < edgeArr.length; edgeIdx++) {
                // The map returns the first Edge instance stored for this vertex pair, which holds
                // the face slots.
                Edge e = edgeMap.get(edgeArr[edgeIdx]);
                // Read before idxOffset is reset on a newly stored edge; moving it after that reset
                // would give -1.
                int idx0 = edgeArr[edgeIdx].idxOffset[0]; //index offset of the face having this edge
                if (e == null) { //edge is missing add it
                    //If the edge is not present add it
                    e = edgeArr[edgeIdx];
                    e.faces = new int[]{-1, -1};
                    e.idxOffset = new int[]{-1, -1};
                    edgeMap.put(e, e);
                }
                // Slot 1 holds the face that walks the edge high to low and slot 0 the face that
                // walks it low to high. A closed, consistently oriented surface fills each slot
                // exactly once.
                if (isFlipped[edgeIdx] && e.faces[1] == -1) { //n2 to n1
                    e.faces[1] = faceIdx;
                    e.idxOffset[1] = idx0;
                } else if (!isFlipped[edgeIdx] && e.faces[0] == -1) { //n1 to n2
                    e.faces[0] = faceIdx;
                    e.idxOffset[0] = idx0;
                } else { //some edge conflict
                    //Print out the face to index mapping for those
                    //use current edges style to get the info
                    int cfaceIdx, cfaceOffset;
                    // The slot used to pick the conflicting face is the one already filled, so
                    // cfaceIdx and cfaceOffset are valid face data here.
                    if (isFlipped[edgeIdx]) {
                        cfaceIdx = e.faces[1];
                        cfaceOffset = e.idxOffset[1];
                    } else {
                        cfaceIdx = e.faces[0];
                        cfaceOffset = e.idxOffset[0];
                    }
                    System.out.println("Edge " + edgeIdx + " with faceIndex " + faceIdx + " conflicts with faceIndex " + cfaceIdx + ".");
                    System.out.print("face[" + faceIdx + "] = {");
                    for (int kk = 0; kk < faceSize; kk++) {
                        System.out.print(idxArr[idx0 + kk] + ", ");
                    }
                    System.out.print("}\n");
                    int cfaceSize = vPerFace == -1 ? degArr[cfaceIdx] : vPerFace;
                    System.out.print("cface[" + cfaceIdx + "] = {");
                    for (int kk = 0; kk < cfaceSize; kk++) {
                        System.out.print(idxArr[cfaceOffset + kk] + ", ");
                    }
                    System.out.print("}\n");
                    //End face to index mapping print out


                    nonManifoldPoints.add(edgeArr[edgeIdx]);
                    System.out.println("Error: Edge invalid (endpoints with same index) or Non-manifold surface! Exiting!...");
                    numErr++;
                    // Uses equality, so a maxErr of 0 or below never ends the scan early.
                    if (numErr == maxErr) { //Max allowed exceeded bail
                        System.out.println("Max Errors " + maxErr + " exceeded exiting... more connectivity errors may exist.");
                        return nonManifoldPoints;
                    }
                }
            }
        }
        //Iterate through the Edges and see all of them are closed. i.e. have 2 associated faces
        for (Edge edge : edgeMap.keySet()) {
            int[] faceIdxArr = edgeMap.get(edge).faces;
            //Free edge at the face
            if (faceIdxArr[0] == -1 || faceIdxArr[1] == -1) {
                nonManifoldPoints.add(edge);
                numErr++;
                if (numErr == maxErr) { //Max allowed exceeded bail
                    System.out.println("Max Errors " + maxErr + " exceeded exiting... more connectivity errors may exist.");
                    return nonManifoldPoints;
                }
            }
        }
        return nonManifoldPoints;
    }

}
