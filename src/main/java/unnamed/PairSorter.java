package unnamed;

import java.util.Vector;

/**
 * Parallel-array sort: orders two Vectors (index keys and section values) in
 * lockstep, based on Index.value ordering, using Hoare-style quicksort with
 * swaps done by remove-then-insert.
 */
public final class PairSorter {
  // Index keys
  public Vector keys;
  // Section values, kept in step with keys
  public Vector values;

  public PairSorter(Vector keys, Vector values) {
    this.keys = keys;
    this.values = values;
    this.sort();
  }

  private void sort() {
    // An empty or single-element vector gives high <= low, so no partition runs.
    this.quickSort(0, this.keys.size() - 1);
  }

  private void quickSort(int low, int high) {
    if (low >= high) {
      return;
    }
    int pivot = this.partition(low, high);
    // Recursion keeps the pivot index on the left side, as Hoare partitioning requires; using
    // pivot-1 could lose elements.
    this.quickSort(low, pivot);
    this.quickSort(pivot + 1, high);
  }

  // Hoare partition selecting first element as pivot and comparing keys.value.
  private int partition(int low, int high) {
    // The first key is the pivot, so already-sorted input gives the deepest recursion.
    int pivot = ((Index) this.keys.elementAt(low)).value;
    int i = low - 1;
    int j = high + 1;
    while (i < j) {
      ++i;
      while (((Index) this.keys.elementAt(i)).value < pivot) {
        ++i;
      }
      --j;
      while (((Index) this.keys.elementAt(j)).value > pivot) {
        --j;
      }
      if (i < j) {
        this.swap(i, j);
      }
    }
    return j;
  }

  // Swap using remove + reinsert for both parallel arrays.
  private void swap(int i, int j) {
    Index k1 = (Index) this.keys.elementAt(i);
    Section v1 = (Section) this.values.elementAt(i);
    Index k2 = (Index) this.keys.elementAt(j);
    Section v2 = (Section) this.values.elementAt(j);
    // The higher index j is removed first, so index i still points at the same element when it is
    // removed.
    this.keys.removeElementAt(j);
    this.values.removeElementAt(j);
    this.keys.removeElementAt(i);
    this.values.removeElementAt(i);
    // Insertion goes from low to high so that j is valid again after i is filled; this holds only
    // when i < j.
    this.keys.insertElementAt(k2, i);
    this.values.insertElementAt(v2, i);
    this.keys.insertElementAt(k1, j);
    this.values.insertElementAt(v1, j);
  }
}
