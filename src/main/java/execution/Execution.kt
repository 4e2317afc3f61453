/*
 * Two empty marker interfaces that the stream types pass along without using.
 */
package execution

interface ExecutionContext

interface Resumable
