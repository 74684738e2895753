/*
 * Declares an empty trait that adds no members or behaviour when mixed in.
 */
package com.brivabex.money_transfer.plugins.decorators

trait Criticality
