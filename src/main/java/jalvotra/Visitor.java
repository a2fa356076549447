/*
 * A callback that receives one element of type E per visit.
 */
package jalvotra;

interface Visitor<E> {

    void visit(E e);
}
