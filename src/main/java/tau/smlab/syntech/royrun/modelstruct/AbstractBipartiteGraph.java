package tau.smlab.syntech.royrun.modelstruct;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jgrapht.Graph;
import org.jgrapht.alg.scoring.EigenvectorCentrality;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleWeightedGraph;

import tau.smlab.syntech.roylowlevel.tracker.DomainTrackerPair;
import tau.smlab.syntech.roylowlevel.tracker.TrackerWithVars;

/**
 * Bipartite graph of constraint vertices (V) and variable-side vertices (T). Subclasses build the
 * vertices, ID maps and edgeMapping in initializeGraph. Metrics and clusterings come from an
 * external Python script that exchanges files in the working directory.
 */
public abstract class AbstractBipartiteGraph<T extends TrackerWithVars, V> {

    protected final ModelInfo manager;
    protected final Graph<Object, DefaultWeightedEdge> graph;
    protected Map<Object, Integer> objectToVertexID;
    protected Map<Integer, Object> vertexIDToObject;
    /**
     * Each edge maps to (constraint, variable-side vertex). saveGraph relies on the constraint
     * being on the left.
     */
    protected Map<DefaultWeightedEdge, Pair<V, Object>> edgeMapping;

    protected Map<String, List<List<V>>> constraintClusters;
    protected Map<String, List<List<T>>> variableClusters;
    protected final Map<String, Map<String, String>> constraintClusterMetrics;
    protected final Map<String, Map<String, String>> variableClusterMetrics;
    protected Map<String, String> graphLevelMetrics;
    protected final Map<V, Map<String, Double>> constraintMetrics;
    protected final Map<Object, Map<String, Double>> domainMetrics;
    // Names of isolated vertices removed from the graph
    public final List<String> unused = new ArrayList<>();

    /**
     * initializeGraph runs inside this constructor, before any subclass field initializers, so an
     * override may use only this class's fields and manager.
     */
    public AbstractBipartiteGraph(ModelInfo manager) {
        this.manager = manager;
        this.graph = new SimpleWeightedGraph<>(DefaultWeightedEdge.class);
        this.edgeMapping = new HashMap<>();
        this.objectToVertexID = new HashMap<>();
        this.vertexIDToObject = new HashMap<>();

        // Isolated vertices can only be found once the subclass has added all edges, so this must
        // come first.
        initializeGraph(manager.tracker.domainsPair);

        // Handle zero-degree nodes
        handleZeroDegreeNodes();

        this.variableClusterMetrics = new HashMap<>();
        this.constraintClusterMetrics = new HashMap<>();
        this.constraintMetrics = new HashMap<>();
        this.domainMetrics = new HashMap<>();

        // The ID maps and edgeMapping become read-only here, so all additions must happen in
        // initializeGraph. Vertices removed as isolated keep their entries in both ID maps.
        objectToVertexID = Collections.unmodifiableMap(objectToVertexID);
        vertexIDToObject = Collections.unmodifiableMap(vertexIDToObject);
        edgeMapping = Collections.unmodifiableMap(edgeMapping);
    }

    protected abstract void initializeGraph(Set<DomainTrackerPair> domainPairs);

    /**
     * Isolated variable-side vertices are dropped and their names added to unused. An isolated
     * constraint is recorded in unused and then stops construction with a RuntimeException, before
     * any vertex is removed.
     */
    protected void handleZeroDegreeNodes() {
        System.out.println("Nodes with Zero Degree:");
        System.out.println("------------------------");
        // Removal waits until after the loop, because changing vertexSet while iterating over it
        // would fail.
        List<Object> nodesToRemove = new ArrayList<>();

        for (Object vertex : graph.vertexSet()) {
            if (graph.degreeOf(vertex) == 0) {
                nodesToRemove.add(vertex);
                if (isConstraintNode(vertex)) {
                    System.out.println("Constraint: " + vertex.toString());

                    unused.add(vertex.toString());
                    throw new RuntimeException("Constraint with no vars");
                } else {
                    System.out.println("Variable: " + vertex.toString());
                    unused.add(vertex.toString());
                }
            }
        }

        // Remove all isolated nodes
        graph.removeAllVertices(nodesToRemove);
    }

    /**
     * Each vertex gets a fresh map, so this replaces any metrics stored earlier for it. A later
     * loadGraphMetricsResults replaces this entry in the same way.
     */
    public void computeEigenvectorCentralityJGraphT() {
        // Create an EigenvectorCentrality instance
        EigenvectorCentrality<Object, DefaultWeightedEdge> centrality = new EigenvectorCentrality<>(graph);

        // Calculate scores
        Map<Object, Double> centralityScores = centrality.getScores();

        // Store results in constraintMetrics or domainMetrics based on node type
        for (Object vertex : graph.vertexSet()) {
            Double score = centralityScores.get(vertex);

            // Differentiate between constraint and domain nodes using the unified isConstraintNode method
            Map<String, Double> metrics = new HashMap<>();
            metrics.put("eigenvector_centrality_jgrapht", score);

            if (isConstraintNode(vertex)) {
                // Cast to V since it's a constraint node
                constraintMetrics.put((V) vertex, metrics);
            } else {
                // It's a domain node
                domainMetrics.put(vertex, metrics);
            }
        }
    }

    /**
     * Writes INPUT.txt: the line "<method> unipartite_Girvan-Newman", then the space-separated
     * constraint IDs, then the variable-side IDs, then one "constraintID variableID" line per
     * edge. Example: constraints 1 and 2 both linked to group 3 give "1 2 ", "3 ", "1 3", "2 3".
     * Only vertices still in the graph are written.
     */
    void saveGraph(String method) throws IOException {
        // Write the input graph to file
        try {
            try (PrintWriter writer = new PrintWriter("INPUT.txt")) {
                // Write algorithm name
                writer.println(method + " unipartite_Girvan-Newman");
                // Write constraint nodes
                for (Object vertex : graph.vertexSet()) {
                    if (isConstraintNode(vertex)) {
                        writer.print(objectToVertexID.get(vertex) + " ");
                    }
                }
                writer.println();
                // Write domain nodes
                for (Object vertex : graph.vertexSet()) {
                    if (!isConstraintNode(vertex)) {
                        writer.print(objectToVertexID.get(vertex) + " ");
                    }
                }
                writer.println();
                // Write edges
                for (DefaultWeightedEdge edge : graph.edgeSet()) {
                    Pair<V, Object> pair = edgeMapping.get(edge);
                    writer.println(objectToVertexID.get(pair.getLeft()) + " " + objectToVertexID.get(pair.getRight()));
                }
            }
        } catch (Exception e) {
            System.out.println("FAILED TO WRITE TO INPUT.txt");
            throw e;
        }

    }

    /**
     * Standard error is read until the script closes it, and only then is the exit code awaited.
     * Standard output is closed unread. A nonzero exit raises IOException carrying the collected
     * error text.
     */
    public void execute(String method) throws IOException, InterruptedException {
        System.out.println("CODE STARTED");
        PythonProcess.execute(method);
        Process process = PythonProcess.pythonProcess;
        // Capture output
        StringBuilder output = new StringBuilder();
        StringBuilder errorOutput = new StringBuilder();

        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

        BufferedReader errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        String line;

        while ((line = errReader.readLine()) != null) {
            System.err.println("Python error: " + line);
            errorOutput.append(line).append("\n");
        }
        stdInput.close();
        errReader.close();
        if (process.waitFor() != 0) {
            throw new IOException("Python script " + method + " failed with exit code " + process.exitValue() + ": " + errorOutput);
        }

        System.out.println("Python script execution completed successfully.");

    }

    /**
     * Computes graph-level and node-level metrics of the graph and loads them
     * into the metric fields.
     */
    public void runGraphMetrics() {
        // INPUT.txt must exist before the script starts, and graph_metrics.json is read only after
        // the script has exited.
        try {
            // An empty method makes the first line of INPUT.txt " unipartite_Girvan-Newman", with
            // a leading space.
            saveGraph("");

            execute("info");

            // read graph_metrics.json (graph_level, set0, set1) and store the metrics
            loadGraphMetricsResults();

        } catch (Exception e) {
            throw new RuntimeException("Error in BipartiteGraph metrics run", e);
        }
    }

    public void runClustering(String method) {
        try {
            saveGraph(method);

            execute("cluster");

            // Fall back to Girvan-Newman results if the requested method is missing
            try {
                // Any failure here, including a missing file, triggers the fallback. Fallback
                // results are stored under "unipartite_Girvan-Newman", so a lookup by method then
                // returns null.
                loadClusteringResults(method);
            } catch (Exception eq) {
                loadClusteringResults("unipartite_Girvan-Newman");
            }

        } catch (Exception ex) {
            throw new RuntimeException("Error in BipartiteGraph run", ex);
        }
    }

    /**
     * Reads graph_metrics.json. "set0" holds constraint metrics and "set1" variable-side metrics,
     * each keyed by vertex ID as a decimal string. NaN and Infinity are accepted as numbers.
     */
    public void loadGraphMetricsResults() throws Exception {

        ObjectMapper mapper = new ObjectMapper().enable(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS.mappedFeature());

        JsonNode allMetricsRoot = mapper.readTree(new File("graph_metrics.json"));

        // Parse and store graph-level metrics
        this.graphLevelMetrics = parseMetrics(allMetricsRoot.get("graph_level"));

        // Parse and store constraint metrics
        JsonNode set0Node = allMetricsRoot.get("set0");
        Iterator<Map.Entry<String, JsonNode>> it0 = set0Node.fields();
        while (it0.hasNext()) {
            Map.Entry<String, JsonNode> entry = it0.next();
            // A non-numeric key throws NumberFormatException. An ID with no vertex stores its
            // metrics under a null key.
            int nodeId0 = Integer.parseInt(entry.getKey());
            V constraint = (V) vertexIDToObject.get(nodeId0);
            // Replaces the vertex's whole metric map, including any centrality from
            // computeEigenvectorCentralityJGraphT.
            this.constraintMetrics.put(constraint, parseNodeMetrics(entry.getValue()));
        }

        // Parse and store variable metrics
        JsonNode set1Node = allMetricsRoot.get("set1");
        Iterator<Map.Entry<String, JsonNode>> it1 = set1Node.fields();
        while (it1.hasNext()) {
            Map.Entry<String, JsonNode> entry = it1.next();
            int nodeId1 = Integer.parseInt(entry.getKey());
            Object variable = vertexIDToObject.get(nodeId1);
            this.domainMetrics.put(variable, parseNodeMetrics(entry.getValue()));
        }
    }

    // Parses metrics from graph level and other levels
    private Map<String, String> parseMetrics(JsonNode metricsNode) {
        Map<String, String> metrics = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> it = metricsNode.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            String key = entry.getKey();
            JsonNode value = entry.getValue();

            // Only scalar nodes have a text value; nested objects and arrays become empty strings.
            metrics.put(key, value.asText()); // Use asText() for any type
        }
        return metrics;
    }

    /**
     * Each file maps a method name to "communities" (lists of vertex IDs) and "metrics".
     * Constraint results are stored before the second file is read, so a failure there leaves the
     * constraint entry under method.
     */
    public void loadClusteringResults(String method) throws IOException {
        // Initialize the ObjectMapper and enable support for NaN, Infinity, and
        // -Infinity
        ObjectMapper mapper = new ObjectMapper().enable(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS.mappedFeature());

        // Load the result from the Python output and store metrics of
        // the actually used clustering method in class fields
        File file = new File("input_set0_results.json");

        JsonNode constraintRoot = mapper.readTree(file);
        JsonNode constraintMethodNode = constraintRoot.get(method);

        if (constraintMethodNode != null) {
            // The cluster maps are created on first load. Until then, toString skips them and the
            // cluster getters throw NullPointerException.
            if (this.constraintClusters == null) this.constraintClusters = new HashMap<>();
            List<List<Integer>> constraintClusterIDs = mapper.convertValue(constraintMethodNode.get("communities"),
                    new TypeReference<List<List<Integer>>>() {
                    });
            constraintClusters.put(method, mapConstraintClusters(constraintClusterIDs));
            constraintClusterMetrics.put(method, parseMetricsAsStrings(constraintMethodNode.get("metrics")));
        } else {
            throw new RuntimeException("FAILED TO LOAD input_set0_results.json" + file.getAbsolutePath());
        }

        // Parse variable clusters and associated metrics
        file = new File("input_set1_results.json");
        JsonNode variableRoot = mapper.readTree(file);

        JsonNode variableMethodNode = variableRoot.get(method);
        if (variableMethodNode != null) {
            if (this.variableClusters == null) this.variableClusters = new HashMap<>();
            List<List<Integer>> variableClusterIDs = mapper.convertValue(variableMethodNode.get("communities"),
                    new TypeReference<List<List<Integer>>>() {
                    });
            variableClusters.put(method, mapVariableClusters(variableClusterIDs));
            variableClusterMetrics.put(method, parseMetricsAsStrings(variableMethodNode.get("metrics")));
        } else {
            throw new RuntimeException("FAILED TO LOAD input_set1_results.json;" + file.getAbsolutePath());
        }
    }

    private Map<String, String> parseMetricsAsStrings(JsonNode metricsNode) {
        Map<String, String> metrics = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> it = metricsNode.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            // Store the metric as a string (the result could be anything, e.g., string,
            // number, object, etc.)
            metrics.put(entry.getKey(), entry.getValue().asText());
        }
        return metrics;
    }

    /**
     * asDouble turns text that is not a number into 0.0. NaN and infinities stay as they are.
     */
    private Map<String, Double> parseNodeMetrics(JsonNode nodeMetrics) {
        // Node metrics are read as numeric values
        Map<String, Double> metrics = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> it = nodeMetrics.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            metrics.put(entry.getKey(), entry.getValue().asDouble());
        }
        return metrics;
    }

    public Map<String, String> getGraphLevelMetrics() {
        return graphLevelMetrics;
    }

    public Map<V, Map<String, Double>> getConstraintMetrics() {
        return constraintMetrics;
    }

    public Map<Object, Map<String, Double>> getDomainMetrics() {
        return domainMetrics;
    }

    public Map<String, String> getVariableClusterMetrics(String method) {
        return variableClusterMetrics.get(method);
    }

    public Map<String, String> getConstraintClusterMetrics(String method) {
        return constraintClusterMetrics.get(method);
    }

    /**
     * Returns null for a method that was never loaded.
     */
    public List<List<V>> getConstraintClusters(String method) {
        return constraintClusters.get(method);
    }

    public List<List<T>> getVariableClusters(String method) {
        return variableClusters.get(method);
    }

    /**
     * Returns a map containing detailed information about the variable clusters
     * computed during clustering.
     *
     * @param method The clustering method
     * @return A Map where keys are metric names of the variable clustering and
     *         values are their values as strings.
     */
    public Map<String, String> getVariableClusterData(String method) {
        return variableClusterMetrics.get(method);
    }

    /**
     * Returns a map containing detailed information about the constraint clusters
     * computed during clustering.
     *
     * @param method The clustering method
     * @return A Map where keys are metric names of the constraint clustering and
     *         values are their values as strings.
     */
    public Map<String, String> getConstraintClusterData(String method) {
        return constraintClusterMetrics.get(method);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Constraint Clusters:\n");
        if (constraintClusters != null) {
            constraintClusters.forEach((method, clusters) -> {
                sb.append(method).append(":\n");
                clusters.forEach(cluster -> sb.append("  ").append(cluster).append("\n"));
            });
        }

        sb.append("Variable Clusters:\n");
        if (variableClusters != null) {
            variableClusters.forEach((method, clusters) -> {
                sb.append(method).append(":\n");
                clusters.forEach(cluster -> sb.append("  ").append(cluster).append("\n"));
            });
        }
        return sb.toString();
    }

    /**
     * Converts a list of constraint clusters into a consolidated order of
     * constraints, keeping the order of the clusters.
     *
     * @param clusters   List of constraint clusters
     * @param comparator Custom comparator for sorting constraints within each cluster
     * @return An ordered list of constraints
     */
    public List<V> clusterToConOrder(List<List<V>> clusters, Comparator<V> comparator) {
        // Apply sorting to each cluster
        List<List<V>> sortedClusters = clusters.stream()
                .map(cluster -> cluster.stream()
                        .sorted(comparator)
                        .toList())
                .toList();
        // Create novel order
        return sortedClusters.stream()
                .flatMap(Collection::stream)
                .filter(Objects::nonNull) // Prevent null values
                .collect(Collectors.toList());
    }

    // Helper method to get variables from domain objects
    protected Set<Integer> getVarsFromDomain(Object domain) {
        if (domain instanceof TrackerWithVars) {
            return ((TrackerWithVars) domain).getVars();
        }
        return Collections.emptySet();
    }

    // Maps cluster IDs to vertices
    protected List<List<V>> mapConstraintClusters(List<List<Integer>> clusterIDs) {
        // IDs with no vertex, or belonging to the other side, are dropped. Each cluster is kept
        // even if it ends up empty, so positions match the input. Example: [[1, 5, 99]] where only
        // 1 is a constraint gives [[constraint 1]].
        List<List<V>> clusters = new ArrayList<>();
        for (List<Integer> clusterIDList : clusterIDs) {
            List<V> cluster = new ArrayList<>();
            for (Integer nodeId : clusterIDList) {
                Object vertex = vertexIDToObject.get(nodeId);
                if (vertex != null && isConstraintNode(vertex)) {
                    cluster.add((V) vertex);
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    protected List<List<T>> mapVariableClusters(List<List<Integer>> clusterIDs) {
        // Same mapping as for constraints, keeping only variable-side vertices.
        List<List<T>> clusters = new ArrayList<>();
        for (List<Integer> clusterIDList : clusterIDs) {
            List<T> cluster = new ArrayList<>();
            for (Integer nodeId : clusterIDList) {
                Object vertex = vertexIDToObject.get(nodeId);
                if (vertex != null && !isConstraintNode(vertex)) {
                    cluster.add((T) vertex);
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    // Abstract method to determine if a vertex represents a constraint
    protected abstract boolean isConstraintNode(Object vertex);
}
