/*
 * Stores a graph as chains of edge endpoints kept in two int vectors. Each addEdge appends two
 * slots to links: slot 2e for the start of edge e and slot 2e+1 for its end. Each slot holds the
 * next slot in the same node's chain, or -1 at the end, and heads holds each node's first slot.
 * Nodes come into being only as edges reach them, in index order, so every stored node has a
 * non-empty chain that both readers walk from heads.
 */
package unnamed;

public final class AdjacencyGraph {
    private IntVector heads;
    private IntVector links;

    public AdjacencyGraph(int nodeCount) {
        int headCapacity = 1 + 2 * nodeCount / 5;
        this.heads = new IntVector(headCapacity);
        this.links = new IntVector(2 * nodeCount);
    }

    /**
     * Returns slot numbers, not node ids: slot / 2 is the edge and slot % 2 is 0 at its start.
     * Example: edges (0,1) then (1,2) give heads [0,1,3] and links [-1,2,-1,-1], so node 1 yields
     * [1,2].
     */
    public final int[] neighborsOf(int node) throws IndexOutOfBoundsException {
        if(node >= 0 && node < this.heads.size) {
            int count = 0;
            int link = this.heads.get(node);

            do {
                ++count;
            } while((link = this.links.get(link)) != -1);

            int[] result = new int[count];
            int index = 0;
            link = this.heads.get(node);

            do {
                result[index] = link;
                link = this.links.get(link);
                ++index;
            } while(link != -1);

            return result;
        } else {
            throw new IndexOutOfBoundsException(new StringBuffer().append("node index ").append(node).append(" not present in the graph").toString());
        }
    }

    public final void fillNeighbors(IntVector target, int node, int excludedEdge, boolean includeExcluded, boolean keepDirection) throws IndexOutOfBoundsException {
        if(node >= 0 && node < this.heads.size) {
            int link = this.heads.get(node);

            while((link = this.links.get(link)) != -1) {
               ;
            }

            target.clear();
            link = this.heads.get(node);

            do {
                if(((includeExcluded || link / 2 != excludedEdge))) {
                    // Without keepDirection the slot is swapped for the other end of the same edge
                    // (4 becomes 5, 5 becomes 4), which is the slot of the node across the edge.
                    target.add(keepDirection?link:(link % 2 == 0?link + 1:link - 1));
                }
                link = links.get(link);
            } while(link != -1);

        } else {
            throw new IndexOutOfBoundsException(new StringBuffer().append("node index ").append(node).append(" not present in the graph").toString());
        }
    }

    public final void addEdge(int from, int to) throws IndexOutOfBoundsException {
        this.links.add(-1);
        this.links.add(-1);
        this.linkNode(from, true);
        this.linkNode(to, false);
    }

    private void linkNode(int node, boolean isStart) throws IndexOutOfBoundsException {
        // A node one past the last gets a new head, and a larger index throws, so nodes must first
        // appear in order.
        if(node >= this.heads.size) {
            if(node > this.heads.size) {
                throw new IndexOutOfBoundsException();
            }

            this.heads.add(this.links.size - (isStart?2:1));
        } else {
            IntVector vector = this.heads;
            int index = node;

            // Walks to the last link of the node's chain
            int last;
            while(true) {
                last = vector.get(index);
                if(this.links.get(last) == -1) {
                    break;
                }
                vector = this.links;
                index = last;
            }

            this.links.set(last, this.links.size - (isStart?2:1));
        }
    }
}
