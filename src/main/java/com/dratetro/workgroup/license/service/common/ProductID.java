package com.dratetro.workgroup.license.service.common;

/**
 * Value wrapper; equality and hash depend only on the int product value.
 */
public class ProductID implements IProductID {

	/**
	 * Serial version unique id
	 */
    static final long serialVersionUID = 1;

    final int m_product;

//
//
// Constructors
// 
//	

    public ProductID(int product) {
        m_product = product;
    }

//
//
// Public methods
//
//    

    public String toString() {
        // Plain decimal text of the value, e.g. 42 gives "42".
        return (m_product + "");
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;

        // A different IProductID implementation never compares equal, even with the same value.
        if (!(o instanceof ProductID))
            return false;

        ProductID productID = (ProductID) o;
        return m_product == productID.m_product;
    }

    public int hashCode() {
        // The hash is the value itself, which keeps it consistent with equals.
        int result = m_product;
        return result;
    }

    public int getValue() {
        return m_product;
    }
}
