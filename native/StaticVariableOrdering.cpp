// Native library StaticVariableOrdering: bandwidth/profile reducing orderings for
// MatrixReorderingWrapper (dense matrix) and GraphOrderingWrapper (edge list), JNA.
// Each function writes into result the vertices in their new order (result[i] = old index
// of the vertex placed at position i), a permutation of 0..n-1.
// Build: g++ -O2 -shared -fPIC -o libStaticVariableOrdering.so native/StaticVariableOrdering.cpp

#include <algorithm>
#include <cmath>
#include <numeric>
#include <vector>

#include <boost/graph/adjacency_list.hpp>
#include <boost/graph/connected_components.hpp>
#include <boost/graph/cuthill_mckee_ordering.hpp>
#include <boost/graph/king_ordering.hpp>
#include <boost/graph/sloan_ordering.hpp>

using namespace boost;

typedef adjacency_list<setS, vecS, undirectedS,
		property<vertex_color_t, default_color_type,
		property<vertex_degree_t, int,
		property<vertex_priority_t, double> > > > Graph;
typedef graph_traits<Graph>::vertex_descriptor Vertex;

typedef std::vector<std::pair<int, int> > EdgeList;

static EdgeList matrixEdges(const double *m, int n) {
	EdgeList e;
	for (int i = 0; i < n; i++)
		for (int j = i + 1; j < n; j++)
			if (m[i * n + j] != 0 || m[j * n + i] != 0)
				e.push_back(std::make_pair(i, j));
	return e;
}

static EdgeList listEdges(const int *edges, int numEdges) {
	EdgeList e;
	for (int k = 0; k < numEdges; k++)
		if (edges[2 * k] != edges[2 * k + 1])
			e.push_back(std::make_pair(edges[2 * k], edges[2 * k + 1]));
	return e;
}

static void buildGraph(Graph &g, const EdgeList &e) {
	for (size_t k = 0; k < e.size(); k++)
		add_edge(e[k].first, e[k].second, g);
	graph_traits<Graph>::vertex_iterator vi, ve;
	for (tie(vi, ve) = vertices(g); vi != ve; ++vi)
		put(vertex_degree, g, *vi, (int) degree(*vi, g));
}

static void cuthill(const EdgeList &e, int n, int *result) {
	Graph g(n);
	buildGraph(g, e);
	std::vector<Vertex> inv(n);
	cuthill_mckee_ordering(g, inv.begin(), get(vertex_color, g), make_degree_map(g));
	for (int i = 0; i < n; i++)
		result[i] = (int) inv[i];
}

static void king(const EdgeList &e, int n, int *result) {
	Graph g(n);
	buildGraph(g, e);
	std::vector<Vertex> inv(n);
	king_ordering(g, inv.begin(), get(vertex_color, g), make_degree_map(g), get(vertex_index, g));
	for (int i = 0; i < n; i++)
		result[i] = (int) inv[i];
}

// Boost's Sloan ordering numbers one connected component, so each component is ordered on its own.
static void sloan(const EdgeList &e, int n, int *result) {
	Graph g(n);
	buildGraph(g, e);
	std::vector<int> comp(n);
	int numComp = n == 0 ? 0 : connected_components(g, &comp[0]);
	int pos = 0;
	for (int c = 0; c < numComp; c++) {
		std::vector<int> members, local(n, -1);
		for (int v = 0; v < n; v++)
			if (comp[v] == c) {
				local[v] = (int) members.size();
				members.push_back(v);
			}
		if (members.size() == 1) {
			result[pos++] = members[0];
			continue;
		}
		EdgeList sub;
		for (size_t k = 0; k < e.size(); k++)
			if (comp[e[k].first] == c)
				sub.push_back(std::make_pair(local[e[k].first], local[e[k].second]));
		Graph h(members.size());
		buildGraph(h, sub);
		std::vector<Vertex> inv(members.size());
		sloan_ordering(h, inv.begin(), get(vertex_color, h), make_degree_map(h), get(vertex_priority, h));
		for (size_t i = 0; i < members.size(); i++)
			result[pos++] = members[inv[i]];
	}
}

// FORCE: every vertex moves to the average centre of gravity of its edges, then all vertices
// are re-ranked by that value; a fixed number of rounds, the order with the least total span wins.
static void force(const EdgeList &e, int n, int *result) {
	const int ROUNDS = 50;
	std::vector<double> pos(n), sum(n);
	std::vector<int> cnt(n), order(n), best(n);
	std::iota(order.begin(), order.end(), 0);
	for (int v = 0; v < n; v++)
		pos[v] = v;
	best = order;
	double bestSpan = -1;
	for (int r = 0; r <= ROUNDS; r++) {
		double span = 0;
		for (size_t k = 0; k < e.size(); k++)
			span += std::fabs(pos[e[k].first] - pos[e[k].second]);
		if (bestSpan < 0 || span < bestSpan) {
			bestSpan = span;
			best = order;
		}
		if (r == ROUNDS)
			break;
		std::fill(sum.begin(), sum.end(), 0.0);
		std::fill(cnt.begin(), cnt.end(), 0);
		for (size_t k = 0; k < e.size(); k++) {
			double cog = (pos[e[k].first] + pos[e[k].second]) / 2;
			sum[e[k].first] += cog;
			sum[e[k].second] += cog;
			cnt[e[k].first]++;
			cnt[e[k].second]++;
		}
		std::vector<double> target(n);
		for (int v = 0; v < n; v++)
			target[v] = cnt[v] > 0 ? sum[v] / cnt[v] : pos[v];
		std::stable_sort(order.begin(), order.end(), [&](int a, int b) {
			return target[a] < target[b] || (target[a] == target[b] && pos[a] < pos[b]);
		});
		for (int i = 0; i < n; i++)
			pos[order[i]] = i;
	}
	for (int i = 0; i < n; i++)
		result[i] = best[i];
}

extern "C" {

void reorderMatrixCuthill(double *flatMatrix, int size, int *result) {
	cuthill(matrixEdges(flatMatrix, size), size, result);
}

void reorderMatrixKing(double *flatMatrix, int size, int *result) {
	king(matrixEdges(flatMatrix, size), size, result);
}

void reorderMatrixSloan(double *flatMatrix, int size, int *result) {
	sloan(matrixEdges(flatMatrix, size), size, result);
}

void reorderGraphCuthill(int *edges, int numNodes, int numEdges, int *result) {
	cuthill(listEdges(edges, numEdges), numNodes, result);
}

void reorderGraphKing(int *edges, int numNodes, int numEdges, int *result) {
	king(listEdges(edges, numEdges), numNodes, result);
}

void reorderGraphSloan(int *edges, int numNodes, int numEdges, int *result) {
	sloan(listEdges(edges, numEdges), numNodes, result);
}

void reorderGraphFORCE(int *edges, int numNodes, int numEdges, int *result) {
	force(listEdges(edges, numEdges), numNodes, result);
}

}
