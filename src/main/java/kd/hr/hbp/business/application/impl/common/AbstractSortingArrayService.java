/*
 * Sorts an array in place, ascending, by quick sort over two comparison hooks a subclass supplies:
 * compareLarge (first after second) and compareEqual (same sort key). compareEqual is asked on every
 * comparison that compareLarge answers false, so a subclass can reject equal keys: two elements
 * with equal keys always meet in some comparison before the sort ends.
 */
package kd.hr.hbp.business.application.impl.common;

public abstract class AbstractSortingArrayService {

    public abstract boolean compareLarge(Object obj1, Object obj2);

    public abstract boolean compareEqual(Object obj1, Object obj2);

    public void quickSort(Object[] array) {
        if (array == null || array.length < 2) {
            return;
        }
        quickSort(array, 0, array.length - 1);
    }

    private void quickSort(Object[] array, int low, int high) {
        if (low >= high) {
            return;
        }
        int pivotIndex = partition(array, low, high);
        quickSort(array, low, pivotIndex - 1);
        quickSort(array, pivotIndex + 1, high);
    }

    /**
     * Moves every element not after the pivot (the last element) to its left and returns the
     * pivot's final index.
     */
    private int partition(Object[] array, int low, int high) {
        Object pivot = array[high];
        int index = low;
        for (int i = low; i < high; i++) {
            if (compareLarge(array[i], pivot)) {
                continue;
            }
            // Smaller and equal elements both go left; the subclass decides what an equal key means.
            compareEqual(array[i], pivot);
            swap(array, index, i);
            index++;
        }
        swap(array, index, high);
        return index;
    }

    private void swap(Object[] array, int i, int j) {
        if (i != j) {
            Object temp = array[i];
            array[i] = array[j];
            array[j] = temp;
        }
    }
}
