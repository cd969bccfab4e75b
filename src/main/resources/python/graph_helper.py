"""Graph metrics and clustering for the constraint/variable graph (run by PythonProcess).

Usage: python3 graph_helper.py info|cluster|dummy, in the directory holding INPUT.txt as
AbstractBipartiteGraph.saveGraph writes it:
  line 1: clustering method names (space separated)
  line 2: constraint node ids (set0)
  line 3: variable node ids (set1)
  then one edge "constraintId variableId" per line.
info writes graph_metrics.json, cluster writes input_set0_results.json and input_set1_results.json.
"""
import json
import sys

import networkx as nx
from networkx.algorithms import bipartite
from networkx.algorithms import community as nxc

GIRVAN_NEWMAN = "unipartite_Girvan-Newman"


def read_input():
	with open("INPUT.txt") as f:
		lines = f.read().split("\n") + ["", ""]
	set0 = [int(x) for x in lines[1].split()]
	set1 = [int(x) for x in lines[2].split()]
	g = nx.Graph()
	g.add_nodes_from(set0 + set1)
	g.add_edges_from(tuple(map(int, line.split())) for line in lines[3:] if line.strip())
	return lines[0].split(), set0, set1, g


def ratio(a, b):
	return a / b if b else float("nan")


def info(set0, set1, g):
	n, m = g.number_of_nodes(), g.number_of_edges()
	deg = dict(g.degree())
	comps = list(nx.connected_components(g))
	graph_level = {
		"num_nodes": n,
		"num_edges": m,
		"num_constraints": len(set0),
		"num_variables": len(set1),
		"density": ratio(m, len(set0) * len(set1)),
		"average_degree": ratio(2 * m, n),
		"average_constraint_degree": ratio(sum(deg[v] for v in set0), len(set0)),
		"average_variable_degree": ratio(sum(deg[v] for v in set1), len(set1)),
		"max_constraint_degree": max((deg[v] for v in set0), default=0),
		"max_variable_degree": max((deg[v] for v in set1), default=0),
		"num_connected_components": len(comps),
		"largest_component_size": max((len(c) for c in comps), default=0),
	}
	ev = nx.eigenvector_centrality(g, max_iter=10000, tol=1e-9) if m else {v: ratio(1, n ** 0.5) for v in g}
	node = {v: {"degree": deg[v], "eigenvector_centrality": ev[v]} for v in g}
	with open("graph_metrics.json", "w") as f:
		json.dump({"graph_level": graph_level,
				"set0": {v: node[v] for v in set0},
				"set1": {v: node[v] for v in set1}}, f, indent=1)


def modularity(p, communities):
	return nxc.modularity(p, communities, weight="weight") if p.number_of_edges() else float("nan")


def girvan_newman(p):
	# the level of the Girvan-Newman hierarchy with the highest modularity
	best = [set(c) for c in nx.connected_components(p)]
	if p.number_of_edges() == 0:
		return best
	best_q, since_best = modularity(p, best), 0
	for level in nxc.girvan_newman(p):
		q = modularity(p, level)
		if q > best_q:
			best, best_q, since_best = list(level), q, 0
		else:
			since_best += 1
			if since_best >= 5:
				break
	return best


def cluster_results(p):
	communities = sorted((sorted(c) for c in girvan_newman(p)), key=lambda c: c[0])
	sizes = [len(c) for c in communities]
	coverage, performance = (nxc.partition_quality(p, communities) if p.number_of_edges()
			else (float("nan"), float("nan")))
	return {"communities": communities,
			"metrics": {
				"num_communities": len(communities),
				"modularity": modularity(p, communities),
				"coverage": coverage,
				"performance": performance,
				"largest_community_size": max(sizes, default=0),
				"average_community_size": ratio(sum(sizes), len(sizes)),
				"num_nodes": p.number_of_nodes(),
				"num_edges": p.number_of_edges(),
			}}


def cluster(methods, set0, set1, g):
	for method in methods:
		if method != GIRVAN_NEWMAN:
			print("unknown clustering method " + method + "; only " + GIRVAN_NEWMAN + " is computed", file=sys.stderr)
	for side, nodes in (("set0", set0), ("set1", set1)):
		# one-mode projection: two nodes are joined when they share a neighbour, weighted by how many
		p = bipartite.weighted_projected_graph(g, nodes) if len(nodes) < len(g) else g.copy()
		with open("input_" + side + "_results.json", "w") as f:
			json.dump({GIRVAN_NEWMAN: cluster_results(p)}, f, indent=1)


def main():
	what = sys.argv[1] if len(sys.argv) > 1 else ""
	if what == "dummy":
		return
	if what not in ("info", "cluster"):
		sys.exit("usage: graph_helper.py info|cluster|dummy")
	methods, set0, set1, g = read_input()
	if what == "info":
		info(set0, set1, g)
	else:
		cluster(methods, set0, set1, g)


if __name__ == "__main__":
	main()
