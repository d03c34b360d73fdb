/*
 * Represents complex numbers as public re and im doubles, with static arithmetic helpers that
 * return new instances and leave their arguments unchanged, plus a Vector-backed list that can be
 * pre-filled with zeros.
 */
package com.calvirio.hifiapps.analysis;

import java.util.Vector;

public class Complex
  {
// Bauklasse fuer  Complex[]
  public static class ComplexList
    {
    public Vector<Complex> values= new Vector<Complex>();
    ComplexList(){}
    /**
     * Fills the list with n zero values so entries can then be set by index; n <= 0 leaves it
     * empty.
     */
    ComplexList(int n){
      for(int i = 0; i < n; i++)
        {
        values.add(new Complex());
        }
      }
    }

// Bilden einheitswurzel k*2*pi/n
public static Complex rootOfUnity(int k, int n){
  // The remainder is taken before scaling, so k=5, n=4 gives angle pi/2 and roughly (0, 1); n=0
  // throws ArithmeticException from the int remainder.
  double angle = k % n * (2 * Math.PI) / n;
  return new Complex(Math.cos(angle), Math.sin(angle));
  }

  public static Complex add(Complex a, Complex b)
    {
    return new Complex(a.re + b.re, a.im + b.im);
    }

  public static Complex subtract(Complex a, Complex b)
    {
    return new Complex(a.re - b.re, a.im - b.im);
    }

  public static Complex multiply(Complex a, Complex b)
    {
    double re = a.re * b.re - a.im * b.im;
    double im = a.re * b.im + a.im * b.re;
    return new Complex(re, im);
    }

  public static Complex divide(Complex a, double b)
    {
    return new Complex(a.re / b, a.im / b);
    }

  public static Complex fromPolar(double r, double arc)
    {
    return new Complex(r * Math.cos(arc), r * Math.sin(arc));
    }

  public double re=0;
  public double im=0;


  public Complex()
    {
    this(0, 0);
    }

  public Complex(double re, double im)
    {
    this.re = re;
    this.im = im;
    }


  public String toString()
    {
    return im>=0 ?  re+" +"+im+"i" : re+" "+im+"i";
    }

  }
