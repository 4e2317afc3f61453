package errors

class UnexpectedBranchError : RuntimeException()
