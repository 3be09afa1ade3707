/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.clarkparsia.owlgres.joseki;

public class DLLJosekiProcessor
{
}
