// Stand-in for the ZaltaNia CSG native library "jcarvecsg", which cannot be had here.
// It offers the two C functions that zaltania.LibZaltaNiaCSG binds through BridJ and does the
// boolean operations by handing on to CGAL's corefinement (Debian libcgal-dev).
#include <CGAL/Exact_predicates_inexact_constructions_kernel.h>
#include <CGAL/Surface_mesh.h>
#include <CGAL/Polygon_mesh_processing/corefinement.h>
#include <CGAL/Polygon_mesh_processing/orientation.h>
#include <CGAL/Polygon_mesh_processing/self_intersections.h>

#include <cstdlib>
#include <map>
#include <utility>
#include <vector>

// Laid out as the @Field(0) to @Field(9) of zaltania.ZaltaNiaMeshData.
struct ZaltaNiaMeshData {
    float* coordData;
    int* coordIndices;
    int vPerFace;        // -1: faces of different sizes, given by faceSizes
    int* faceSizes;
    int numCoords;
    int numFaces;
    float* sharedEdgeData;  // 6 floats an edge
    int numSharedEdges;
    int* origVertMapping;   // 2 ints a vertex: side, index in that mesh (-1: made by the operation)
    int* origFaceMapping;   // 2 ints a face: side, index in that mesh
};

namespace {

typedef CGAL::Exact_predicates_inexact_constructions_kernel K;
typedef CGAL::Surface_mesh<K::Point_3> Mesh;
typedef Mesh::Vertex_index V;
typedef Mesh::Face_index F;
typedef Mesh::Edge_index E;
namespace PMP = CGAL::Polygon_mesh_processing;

// Values of LibZaltaNiaCSG.OP and LibZaltaNiaCSG.BOOLMESH.
enum { UNION, INTERSECTION, A_MINUS_B, B_MINUS_A, SYMMETRIC_DIFFERENCE, ALL };
enum { MESH_NONE, MESH_LEFT, MESH_RIGHT };

typedef std::pair<int, int> Origin;  // side, index in that mesh
const Origin NO_ORIGIN(MESH_NONE, -1);

// Where each vertex and face of every mesh came from, by mesh.
struct Origins {
    std::map<const Mesh*, std::vector<Origin> > verts, faces;

    static void put(std::vector<Origin>& v, std::size_t i, Origin o) {
        if (v.size() <= i) v.resize(i + 1, NO_ORIGIN);
        v[i] = o;
    }
    static Origin get(const std::vector<Origin>& v, std::size_t i) {
        return i < v.size() ? v[i] : NO_ORIGIN;
    }
};

// Carries the origins through the corefinement: split faces keep their face's, copies keep theirs.
struct OriginVisitor : PMP::Corefinement::Default_visitor<Mesh> {
    Origins* origins;
    Origin splitFace;

    explicit OriginVisitor(Origins* o) : origins(o), splitFace(NO_ORIGIN) {}

    void before_subface_creations(F f, Mesh& tm) {
        splitFace = Origins::get(origins->faces[&tm], f);
    }
    void after_subface_created(F f, Mesh& tm) {
        Origins::put(origins->faces[&tm], f, splitFace);
    }
    void after_face_copy(F src, const Mesh& tmSrc, F tgt, Mesh& tmTgt) {
        Origins::put(origins->faces[&tmTgt], tgt, Origins::get(origins->faces[&tmSrc], src));
    }
    void after_vertex_copy(V src, const Mesh& tmSrc, V tgt, Mesh& tmTgt) {
        Origins::put(origins->verts[&tmTgt], tgt, Origins::get(origins->verts[&tmSrc], src));
    }
};

// Builds a closed triangle mesh from the struct; polygons are split into a fan and keep their
// face index. Coordinates that no face uses are left out. False when the input is not usable.
bool toMesh(const ZaltaNiaMeshData* in, int side, Mesh& m, Origins& origins) {
    if (in == 0 || in->numFaces <= 0 || in->coordData == 0 || in->coordIndices == 0 ||
        (in->vPerFace == -1 && in->faceSizes == 0))
        return false;
    std::map<int, V> used;
    std::vector<Origin>& vo = origins.verts[&m];
    std::vector<Origin>& fo = origins.faces[&m];
    int offset = 0;
    for (int f = 0; f < in->numFaces; f++) {
        int size = in->vPerFace == -1 ? in->faceSizes[f] : in->vPerFace;
        std::vector<V> corners;
        for (int k = 0; k < size; k++) {
            int idx = in->coordIndices[offset + k];
            if (idx < 0 || idx >= in->numCoords)
                return false;
            std::map<int, V>::iterator it = used.find(idx);
            if (it == used.end()) {
                const float* p = in->coordData + 3 * idx;
                V v = m.add_vertex(K::Point_3(p[0], p[1], p[2]));
                Origins::put(vo, v, Origin(side, idx));
                it = used.insert(std::make_pair(idx, v)).first;
            }
            corners.push_back(it->second);
        }
        offset += size;
        for (int k = 1; k + 1 < size; k++) {
            F nf = m.add_face(corners[0], corners[k], corners[k + 1]);
            if (nf == Mesh::null_face())
                return false;
            Origins::put(fo, nf, Origin(side, f));
        }
    }
    return CGAL::is_closed(m) && !PMP::does_self_intersect(m) && PMP::does_bound_a_volume(m);
}

template <class T>
T* allocate(std::size_t n) {
    return static_cast<T*>(std::calloc(n > 0 ? n : 1, sizeof(T)));
}

// Writes the meshes, one after the other, into the struct as triangles.
void fromMeshes(const std::vector<const Mesh*>& meshes, Origins& origins,
                const std::vector<std::pair<K::Point_3, K::Point_3> >& edges, ZaltaNiaMeshData* out) {
    std::size_t nv = 0, nf = 0;
    for (const Mesh* m : meshes) {
        nv += m->number_of_vertices();
        nf += m->number_of_faces();
    }
    out->coordData = allocate<float>(3 * nv);
    out->origVertMapping = allocate<int>(2 * nv);
    out->coordIndices = allocate<int>(3 * nf);
    out->faceSizes = allocate<int>(nf);
    out->origFaceMapping = allocate<int>(2 * nf);
    int vi = 0, fi = 0;
    for (const Mesh* m : meshes) {
        std::map<V, int> index;
        const std::vector<Origin>& vo = origins.verts[m];
        const std::vector<Origin>& fo = origins.faces[m];
        for (V v : m->vertices()) {
            const K::Point_3& p = m->point(v);
            for (int c = 0; c < 3; c++)
                out->coordData[3 * vi + c] = static_cast<float>(p[c]);
            Origin o = Origins::get(vo, v);
            out->origVertMapping[2 * vi] = o.first;
            out->origVertMapping[2 * vi + 1] = o.second;
            index[v] = vi++;
        }
        for (F f : m->faces()) {
            int k = 0;
            for (V v : CGAL::vertices_around_face(m->halfedge(f), *m))
                out->coordIndices[3 * fi + k++] = index[v];
            Origin o = Origins::get(fo, f);
            out->faceSizes[fi] = 3;
            out->origFaceMapping[2 * fi] = o.first;
            out->origFaceMapping[2 * fi + 1] = o.second;
            fi++;
        }
    }
    out->sharedEdgeData = allocate<float>(6 * edges.size());
    for (std::size_t e = 0; e < edges.size(); e++)
        for (int c = 0; c < 3; c++) {
            out->sharedEdgeData[6 * e + c] = static_cast<float>(edges[e].first[c]);
            out->sharedEdgeData[6 * e + 3 + c] = static_cast<float>(edges[e].second[c]);
        }
    out->vPerFace = 3;
    out->numCoords = static_cast<int>(nv);
    out->numFaces = static_cast<int>(nf);
    out->numSharedEdges = static_cast<int>(edges.size());
}

}  // namespace

extern "C" int deleteMesh(ZaltaNiaMeshData* m) {
    if (m == 0)
        return 1;
    std::free(m->coordData);
    std::free(m->coordIndices);
    std::free(m->faceSizes);
    std::free(m->sharedEdgeData);
    std::free(m->origVertMapping);
    std::free(m->origFaceMapping);
    *m = ZaltaNiaMeshData();
    return 0;
}

// Computes operation op of meshes a and b into ab; 0 on success, non-zero with ab left empty.
extern "C" int intersect(ZaltaNiaMeshData* a, ZaltaNiaMeshData* b, ZaltaNiaMeshData* ab, int op) {
    if (ab == 0 || op < UNION || op > ALL)
        return 1;
    *ab = ZaltaNiaMeshData();
    try {
        Origins origins;
        Mesh meshA, meshB;
        if (!toMesh(a, MESH_LEFT, meshA, origins) || !toMesh(b, MESH_RIGHT, meshB, origins))
            return 2;

        Mesh::Property_map<E, bool> sharedA = meshA.add_property_map<E, bool>("e:shared", false).first;
        Mesh::Property_map<E, bool> sharedB = meshB.add_property_map<E, bool>("e:shared", false).first;
        Mesh results[4];  // union, intersection, A minus B, B minus A, as CGAL orders them
        std::array<boost::optional<Mesh*>, 4> wanted;
        if (op == SYMMETRIC_DIFFERENCE) {
            wanted[A_MINUS_B] = &results[A_MINUS_B];
            wanted[B_MINUS_A] = &results[B_MINUS_A];
        } else if (op != ALL) {
            wanted[op] = &results[op];
        }
        OriginVisitor visitor(&origins);
        std::array<bool, 4> done = PMP::corefine_and_compute_boolean_operations(
            meshA, meshB, wanted,
            CGAL::parameters::visitor(visitor).edge_is_constrained_map(sharedA),
            CGAL::parameters::edge_is_constrained_map(sharedB));
        for (int i = 0; i < 4; i++)
            if (wanted[i] != boost::none && !done[i])
                return 3;

        // The edges where the two surfaces cross, as the corefinement marked them on A.
        std::vector<std::pair<K::Point_3, K::Point_3> > edges;
        for (E e : meshA.edges())
            if (sharedA[e])
                edges.push_back(std::make_pair(meshA.point(meshA.vertex(e, 0)), meshA.point(meshA.vertex(e, 1))));

        std::vector<const Mesh*> meshes;
        if (op == ALL) {
            meshes.push_back(&meshA);
            meshes.push_back(&meshB);
        } else {
            for (int i = 0; i < 4; i++)
                if (wanted[i] != boost::none)
                    meshes.push_back(&results[i]);
        }
        fromMeshes(meshes, origins, edges, ab);
        return 0;
    } catch (...) {
        deleteMesh(ab);
        return 4;
    }
}
