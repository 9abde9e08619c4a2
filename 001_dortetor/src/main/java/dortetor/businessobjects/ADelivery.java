/*
 * Subclass of Delivery that adds no fields or behaviour of its own.
 */
package dortetor.businessobjects;

public class ADelivery extends Delivery{

}
