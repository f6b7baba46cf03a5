int twice(int value);

int quadruple(int value) { return twice(twice(value)); }
